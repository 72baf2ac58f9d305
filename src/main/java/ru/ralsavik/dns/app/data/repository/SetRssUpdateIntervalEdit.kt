/*
 * Builds an edit block that stores the minutes count unchanged as an Int under
 * RSS_UPDATE_INTERVAL.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRssUpdateIntervalEdit(minutes: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.RSS_UPDATE_INTERVAL] = minutes
}
