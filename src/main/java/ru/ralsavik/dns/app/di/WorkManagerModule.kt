/*
 * Hilt module that hands out one application-wide WorkManager, so every class that injects it
 * shares the same instance.
 */
package ru.ralsavik.dns.app.di

import android.content.Context
import androidx.work.WorkManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * WorkManager, который приложение инициализирует само (RalsavikApplication.onCreate).
 */
@Module
@InstallIn(SingletonComponent::class)
object WorkManagerModule {

    @Provides
    @Singleton
    fun provideWorkManager(@ApplicationContext context: Context): WorkManager {
        // The injected context is already the application context, so the singleton keeps no
        // activity alive.
        return WorkManager.getInstance(context)
    }
}
