/*
 * Payload inside AuthResponse: a jwe string and a ttl Long.
 */
package ru.ralsavik.dns.app.data.network

data class AuthBody(
    val jwe: String,
    val ttl: Long
)
