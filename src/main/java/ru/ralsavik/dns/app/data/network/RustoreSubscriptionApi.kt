package ru.ralsavik.dns.app.data.network

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

/**
 * Retrofit интерфейс для проверки статуса подписки через RuStore API
 */
interface RustoreSubscriptionApi {
    /**
     * Получить статус подписки по токену подписки с устройства
     * @param jweToken JWE токен аутентификации
     * @param subscriptionToken Токен подписки
     */
    @GET("subscription/{subscriptionToken}/state")
    suspend fun getSubscriptionStatus(
        @Header("Public-Token") jweToken: String,
        @Path("subscriptionToken") subscriptionToken: String
    ): SubscriptionStatusResponse
}
