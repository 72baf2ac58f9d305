package ru.ralsavik.dns.app.domain.model

// Режим темы
enum class ThemeMode {
    /**
     * SYSTEM is the AppSettings default; reordering entries changes their ordinals.
     */
    LIGHT, DARK, SYSTEM
}
