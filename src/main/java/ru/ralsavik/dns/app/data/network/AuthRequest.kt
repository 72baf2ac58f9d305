/*
 * Body posted by AuthApi.authenticate: key id, timestamp and signature strings.
 */
package ru.ralsavik.dns.app.data.network

data class AuthRequest(
    val keyId: String,
    val timestamp: String,
    val signature: String
)
