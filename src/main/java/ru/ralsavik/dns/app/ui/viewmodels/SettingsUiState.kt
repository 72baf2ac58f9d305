package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.AppSettings
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.repository.SettingsRepository

/**
 * Состояние экрана настроек. Значения по умолчанию совпадают с теми, что SettingsRepository
 * отдаёт для ещё не записанных ключей. MainActivity читает отсюда theme, textSize, fontType и
 * dynamicColors.
 */
data class SettingsUiState(
    val darkMode: Int = SettingsRepository.DarkMode.FOLLOW_SYSTEM.value,
    val dynamicColors: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val defaultCategory: String = RssCategories.categoriesMap["Windows"] ?: "Новое на сайте",
    val rssUpdateInterval: Int = 60,
    val theme: String = AppSettings.Theme.SYSTEM.value,
    val textSize: String = AppSettings.TextSize.NORMAL.value,
    val fontType: String = AppSettings.FontType.DEFAULT.fontFamily,
    val dnsOverVpnEnabled: Boolean = false,
    val notificationFrequency: Int = 6,
    val selectedFrequency: Int = 6,
    val isDarkTheme: Boolean = false,
    val followSystemTheme: Boolean = true,
    val notifyOnlyImportant: Boolean = false,
    val notificationCheckingEnabled: Int = 6,
    val notifyImportantOnly: Boolean = false,
    val isPremium: Boolean = false,
    val isPremiumActivated: Boolean = false
)
