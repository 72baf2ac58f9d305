package ru.ralsavik.dns.app.ui.components

/**
 * Тип шрифта для настройки внешнего вида текста
 */
object FontType {
    const val DEFAULT = "sans-serif"
    /**
     * Unlike the other three, this is not a generic Android family name.
     */
    const val DYSLEXIC = "dyslexic"
    const val MONOSPACE = "monospace"
    const val SERIF = "serif"
}
