package ru.ralsavik.dns.app.data.network

import com.squareup.moshi.Json

/**
 * Тело ответа о статусе подписки; isActive может отсутствовать.
 */
data class SubscriptionStatusBody(
    @Json(name = "is_active")
    val isActive: Boolean?
)
