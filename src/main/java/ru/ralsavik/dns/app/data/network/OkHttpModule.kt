/*
 * Gives Hilt one app-wide OkHttpClient, so every injected user shares the same client and
 * timeouts.
 */
package ru.ralsavik.dns.app.data.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * Общий OkHttpClient приложения: RSS, страницы статей, PAC-файлы, лицензия.
 */
@Module
@InstallIn(SingletonComponent::class)
object OkHttpModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient {
        // Connecting may take up to 15 seconds and each read up to 30; redirects are followed.
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
