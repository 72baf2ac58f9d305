/*
 * Response wrapper whose body, message and timestamp may be null, unlike code.
 */
package ru.ralsavik.dns.app.data.network

data class PurchaseDetailsResponse(
    val code: String,
    val message: String?,
    val body: PurchaseDetails?,
    val timestamp: String?
)
