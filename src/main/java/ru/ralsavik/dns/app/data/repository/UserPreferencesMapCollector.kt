package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesMapCollector(
    private val collector: FlowCollector<UserPreferences>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Absent keys default to dark theme off, system theme on, notifications on, DNS over VPN
        // off, matching the single-flag flows.
        val prefs = UserPreferences(
            isDarkTheme = value[SettingsRepository.PreferencesKeys.DARK_THEME] ?: false,
            isSystemTheme = value[SettingsRepository.PreferencesKeys.FOLLOW_SYSTEM_THEME] ?: true,
            notificationsEnabled = value[SettingsRepository.PreferencesKeys.NOTIFICATIONS_ENABLED] ?: true,
            dnsOverVpnEnabled = value[SettingsRepository.PreferencesKeys.DNS_OVER_VPN_ENABLED] ?: false
        )
        collector.emit(prefs)
    }
}
