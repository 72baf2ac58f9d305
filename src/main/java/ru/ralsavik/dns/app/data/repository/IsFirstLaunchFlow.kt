/*
 * Wraps upstream Preferences as a Boolean first-launch flow. It passes the repository along so the
 * collector can look up its key.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IsFirstLaunchFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A fresh collector is built for every collect call.
        upstream.collect(IsFirstLaunchCollector(repository, collector))
    }
}
