/*
 * Builds an edit block that writes the category string unchanged under DEFAULT_CATEGORY.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDefaultCategoryEdit(category: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[SettingsRepository.DEFAULT_CATEGORY] = category
}
