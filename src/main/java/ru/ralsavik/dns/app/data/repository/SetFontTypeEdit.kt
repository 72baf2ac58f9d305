/*
 * Builds an edit block that writes the font type string unchanged under FONT_TYPE.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFontTypeEdit(fontType: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.FONT_TYPE] = fontType
}
