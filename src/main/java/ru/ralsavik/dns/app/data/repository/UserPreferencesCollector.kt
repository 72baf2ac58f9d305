package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesCollector(
    private val collector: FlowCollector<UserPreferences>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Absent keys default to following the system theme, notifications on, DNS over VPN
        // off, matching the single-flag flows. The theme is read from the int key setDarkMode writes.
        val prefs = UserPreferences(
            darkMode = value[SettingsRepository.DARK_THEME] ?: SettingsRepository.DarkMode.FOLLOW_SYSTEM.value,
            notificationsEnabled = value[SettingsRepository.PreferencesKeys.NOTIFICATIONS_ENABLED] ?: true,
            dnsOverVpnEnabled = value[SettingsRepository.PreferencesKeys.DNS_OVER_VPN_ENABLED] ?: false
        )
        collector.emit(prefs)
    }
}
