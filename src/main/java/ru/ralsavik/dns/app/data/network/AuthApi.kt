/*
 * Suspending POST to auth that sends an AuthRequest and returns AuthResponse.
 */
package ru.ralsavik.dns.app.data.network

import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("auth")
    suspend fun authenticate(@Body request: AuthRequest): AuthResponse
}
