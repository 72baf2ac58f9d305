/*
 * Builds an edit block that writes the notifications flag under NOTIFICATIONS_ENABLED when the
 * block is applied.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNotificationsEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.NOTIFICATIONS_ENABLED] = enabled
}
