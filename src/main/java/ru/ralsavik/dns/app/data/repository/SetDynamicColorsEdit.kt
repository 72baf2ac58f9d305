/*
 * Builds an edit block that writes the dynamic colors flag under DYNAMIC_COLORS when applied.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDynamicColorsEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.DYNAMIC_COLORS] = enabled
}
