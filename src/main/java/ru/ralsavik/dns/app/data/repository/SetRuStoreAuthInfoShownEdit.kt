/*
 * Builds an edit block that writes the flag under the same literal key
 * RuStoreAuthInfoShownCollector reads, so both strings must stay equal.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal fun setRuStoreAuthInfoShownEdit(shown: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[booleanPreferencesKey("rustore_auth_info_shown")] = shown
}
