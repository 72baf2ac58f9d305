/*
 * Adapts each Preferences snapshot into the DNS-over-VPN flag and passes it to a downstream
 * Boolean collector.
 */
package ru.ralsavik.dns.app.data.repository

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class DnsOverVpnEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An absent key reads as false.
        collector.emit(value[SettingsRepository.DNS_OVER_VPN_ENABLED] ?: false)
    }
}
