/*
 * Builds an edit block that writes the text size string unchanged under TEXT_SIZE.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setTextSizeEdit(textSize: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.TEXT_SIZE] = textSize
}
