/*
 * Carries a subscription status reply: code, optional message and body, and a timestamp.
 */
package ru.ralsavik.dns.app.data.network

data class SubscriptionStatusResponse(
    val code: String,
    val message: String?,
    val body: SubscriptionStatusBody?,
    val timestamp: String
)
