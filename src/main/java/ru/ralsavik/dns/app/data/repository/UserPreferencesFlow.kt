/*
 * Exposes upstream Preferences as a flow of UserPreferences and builds one object per snapshot
 * through UserPreferencesCollector.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<UserPreferences> {

    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        // The flow is cold, so each collect starts its own upstream subscription.
        upstream.collect(UserPreferencesCollector(collector))
    }
}
