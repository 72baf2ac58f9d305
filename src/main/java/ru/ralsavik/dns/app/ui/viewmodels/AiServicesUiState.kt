/*
 * Immutable snapshot of feature and build flags, loading and checking flags, an optional error
 * message and the latest billing purchase event.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.billing.BillingManager

data class AiServicesUiState(
    val dnsOverVpnEnabled: Boolean = false,
    val premiumActive: Boolean = false,
    val isDebugBuild: Boolean = false,

    val isLoading: Boolean = false,
    val isChecking: Boolean = false,

    val showPremiumDialog: Boolean = false,

    val errorMessage: String? = null,

    val purchaseEvent: BillingManager.PurchaseEvent = BillingManager.PurchaseEvent.None
)
