/*
 * Turns each Preferences snapshot into the notifications flag for a Boolean collector.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing key defaults to true, so notifications start enabled.
        collector.emit(value[SettingsRepository.NOTIFICATIONS_ENABLED] ?: true)
    }
}
