/*
 * Builds an edit block that writes the activation flag under PREMIUM_ACTIVATED, separately from
 * PREMIUM_STATUS.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPremiumActivatedEdit(activated: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.PREMIUM_ACTIVATED] = activated
}
