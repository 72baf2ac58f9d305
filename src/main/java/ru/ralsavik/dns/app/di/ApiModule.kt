/*
 * Builds the networking stack for the RuStore public API as Hilt singletons. One Moshi instance
 * with Kotlin reflection support feeds a Retrofit instance qualified as "rustore", whose OkHttp
 * client allows 30 seconds per phase. That Retrofit then produces the RustoreSubscriptionApi
 * implementation, which is what consumers inject. The Named qualifier keeps this Retrofit separate
 * from any other Retrofit binding in the graph.
 */
package ru.ralsavik.dns.app.di

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Named
import javax.inject.Singleton

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

import ru.ralsavik.dns.app.data.network.RustoreSubscriptionApi

/**
 * Модуль для предоставления зависимостей API для DI контейнера Hilt
 */
@Module
@InstallIn(SingletonComponent::class)
object ApiModule {
    
    // RuStore API константы
    const val RUSTORE_API_KEY_ID = "YOUR_RUSTORE_API_KEY_ID"
    const val RUSTORE_PRIVATE_KEY = "YOUR_RUSTORE_PRIVATE_KEY" // Private Key из RuStore
    const val RUSTORE_SUBSCRIPTION_ID = "monthly-dns-20-25" // Subscription ID
    
    /**
     * Предоставляет Moshi для парсинга JSON
     */
    @Provides
    @Singleton
    fun provideMoshi(): Moshi {
        // KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection, honouring
        // constructor defaults and nullability without generated adapters.
        return Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }
    
    /**
     * Предоставляет Retrofit для RuStore API
     */
    @Provides
    @Named("rustore")
    @Singleton
    fun provideRustoreRetrofit(
        @ApplicationContext context: android.content.Context,
        moshi: Moshi
    ): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // At level NONE the interceptor stays in the chain but logs nothing; raising the level
            // would print request lines, and at BODY the payloads too.
            level = HttpLoggingInterceptor.Level.NONE
        }
        // Connect, read and write each get their own 30-second limit, so a stalled call fails with
        // a timeout exception instead of hanging.
        val okHttpClient = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
        
        // Relative paths in RustoreSubscriptionApi resolve against this base URL; Retrofit rejects
        // a base URL that does not end with a slash.
        return Retrofit.Builder()
            .baseUrl("https://public-api.rustore.ru/public/")
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }
    /**
     * Предоставляет RustoreSubscriptionApi
     */
    @Provides
    @Singleton
    fun provideRustoreSubscriptionApi(@Named("rustore") retrofit: Retrofit): RustoreSubscriptionApi {
        // create builds a dynamic proxy that implements the interface's annotated methods; because
        // this provider is Singleton, the proxy is built only once.
        return retrofit.create(RustoreSubscriptionApi::class.java)
    }
}
