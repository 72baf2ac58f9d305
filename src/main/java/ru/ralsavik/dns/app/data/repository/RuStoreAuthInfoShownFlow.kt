/*
 * Wraps a Preferences flow as a Boolean flow: collecting it collects the upstream through
 * RuStoreAuthInfoShownCollector, so each snapshot emits one flag.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RuStoreAuthInfoShownFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RuStoreAuthInfoShownCollector(collector))
    }
}
