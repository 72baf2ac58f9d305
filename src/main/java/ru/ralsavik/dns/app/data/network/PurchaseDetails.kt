/*
 * Invoice id and status, with an amount and currency that may be null.
 */
package ru.ralsavik.dns.app.data.network

data class PurchaseDetails(
    val invoiceId: String,
    val invoiceStatus: String,
    val amount: Double?,
    val currency: String?
)
