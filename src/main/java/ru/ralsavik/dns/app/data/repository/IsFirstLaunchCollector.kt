/*
 * Maps each Preferences snapshot to the first-launch flag and forwards it downstream.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class IsFirstLaunchCollector(
    private val repository: SettingsRepository,
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // FIRST_LAUNCH is read from the repository instance, and an absent key means true.
        collector.emit(value[repository.FIRST_LAUNCH] ?: true)
    }
}
