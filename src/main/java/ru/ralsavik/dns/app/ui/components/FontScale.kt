package ru.ralsavik.dns.app.ui.components

/**
 * Масштаб шрифта для настройки размера текста
 */
enum class FontScale(val value: Float) {
    /**
     * Multiplies base text size: 16sp at 0.85 becomes 13.6sp.
     */
    SMALL(0.85f),
    NORMAL(1.0f),
    LARGE(1.15f),
    LARGEST(1.3f)
}
