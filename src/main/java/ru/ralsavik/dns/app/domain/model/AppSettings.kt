/*
 * Holds the user's app preferences; every field has a default, so AppSettings() gives the baseline
 * configuration.
 */
package ru.ralsavik.dns.app.domain.model

/**
 * Immutable, so change a setting by copying, e.g. copy(fontSize = 18).
 */
data class AppSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val notificationsEnabled: Boolean = true,
    val notifyOnlyImportant: Boolean = false,
    val refreshIntervalMinutes: Int = 60,
    val useDynamicColors: Boolean = true,
    val openLinksInApp: Boolean = true,
    val autoRefreshEnabled: Boolean = true,
    val fontSize: Int = 16 // Размер шрифта
)
