/*
 * Builds an edit block that writes the given premium status under PREMIUM_STATUS when applied.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun savePremiumStatusEdit(isPremium: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.PREMIUM_STATUS] = isPremium
}
