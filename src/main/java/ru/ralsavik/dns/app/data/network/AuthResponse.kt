/*
 * Decoded authenticate reply; message may be null, body and timestamp not.
 */
package ru.ralsavik.dns.app.data.network

data class AuthResponse(
    val code: String,
    val message: String?,
    val body: AuthBody,
    val timestamp: String
)
