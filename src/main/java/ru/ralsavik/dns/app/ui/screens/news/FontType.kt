/*
 * Groups string codes naming typeface choices; three match standard generic font family names.
 */
package ru.ralsavik.dns.app.ui.screens.news

/**
 * Семантические константы-коды для типографики
 */
internal object FontType {
    const val DEFAULT = "sans-serif"
    const val SERIF = "serif"
    const val MONOSPACE = "monospace"
    const val DYSLEXIC = "dyslexic"
}
