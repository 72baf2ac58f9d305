/*
 * Builds one shared Retrofit instance on first access to the object, using an OkHttp client with
 * 30-second connect, read and write timeouts, full body logging and Moshi for JSON. Each
 * createNewsService call returns a NewsService proxy backed by that instance.
 */
package ru.ralsavik.dns.app.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitConfig {
    /**
     * The trailing slash keeps relative endpoints such as "news" under the v1 path.
     */
    private const val BASE_URL = "https://api.ralsavik.ru/api/v1/"
    
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }
        )
        .build()
    
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()
    
    fun createNewsService(): NewsService {
        return retrofit.create(NewsService::class.java)
    }
}
