/*
 * Immutable snapshot of connection status, error text or resource id, traffic counters, server
 * address and health, starting inactive with zero counts.
 */
package ru.ralsavik.dns.app.ui.viewmodels

data class DnsStatusUiState(
    val status: DnsStatus = DnsStatus.INACTIVE,
    val isConnecting: Boolean = false,
    val errorMsg: String? = null,
    val errorResId: Int? = null,
    val bytesProcessed: Long = 0L,
    val requestsCount: Int = 0,
    val dnsServer: String = "203.0.113.16",
    val connectionDuration: Long = 0L,
    val isHealthy: Boolean = true
)
