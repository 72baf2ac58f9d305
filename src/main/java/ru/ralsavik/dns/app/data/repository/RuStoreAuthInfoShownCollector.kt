/*
 * Maps each Preferences snapshot to the rustore_auth_info_shown flag and passes it to the
 * downstream collector.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey

import kotlinx.coroutines.flow.FlowCollector

class RuStoreAuthInfoShownCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so an unset flag reads as not shown.
        downstream.emit(value[booleanPreferencesKey("rustore_auth_info_shown")] ?: false)
    }
}
