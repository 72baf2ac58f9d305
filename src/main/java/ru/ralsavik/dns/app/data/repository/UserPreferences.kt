package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.network.RssCategories

/**
 * Все настройки пользователя одним объектом, собранные из одного снимка DataStore.
 * Значения по умолчанию совпадают с теми, что возвращают отдельные геттеры SettingsRepository.
 */
data class UserPreferences(
    val darkMode: Int = SettingsRepository.DarkMode.FOLLOW_SYSTEM.value,
    val dynamicColors: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val defaultCategory: String = RssCategories.getCategoriesMap()["Windows"] ?: "Новое на сайте",
    val rssUpdateInterval: Int = 60,
    val theme: String = "default",
    val textSize: String = "normal",
    val fontType: String = "sans-serif",
    val dnsOverVpnEnabled: Boolean = false,
    val dnsOverHttpsEnabled: Boolean = false,
    val notificationFrequency: Int = 6,
    val isPremium: Boolean = false
)
