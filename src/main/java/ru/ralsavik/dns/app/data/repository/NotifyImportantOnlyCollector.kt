/*
 * Maps each Preferences snapshot to the important-only notification flag and forwards it
 * downstream.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class NotifyImportantOnlyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // The key is taken from PreferencesKeys, and an absent key reads as false.
        collector.emit(value[SettingsRepository.PreferencesKeys.NOTIFY_IMPORTANT_ONLY] ?: false)
    }
}
