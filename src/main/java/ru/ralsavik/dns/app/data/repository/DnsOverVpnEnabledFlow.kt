/*
 * Exposes the upstream Preferences stream as a Boolean flow of the DNS-over-VPN flag.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DnsOverVpnEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes to upstream afresh and emits once per snapshot.
        upstream.collect(DnsOverVpnEnabledCollector(collector))
    }
}
