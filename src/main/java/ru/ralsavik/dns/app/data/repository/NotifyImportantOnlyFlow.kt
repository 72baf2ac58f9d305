/*
 * Exposes upstream Preferences as a Boolean important-only flow, with one emission per snapshot,
 * repeated values included.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotifyImportantOnlyFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Collection runs in the caller's coroutine.
        upstream.collect(NotifyImportantOnlyCollector(collector))
    }
}
