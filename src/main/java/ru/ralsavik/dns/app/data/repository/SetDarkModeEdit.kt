/*
 * Builds an edit block that stores the mode's value, not the mode object, under DARK_THEME.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDarkModeEdit(mode: SettingsRepository.DarkMode): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.DARK_THEME] = mode.value
}
