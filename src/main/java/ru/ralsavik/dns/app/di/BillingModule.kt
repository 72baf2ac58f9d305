/*
 * Registers two billing objects, RuStoreBillingManager and BillingManager, as application-wide
 * singletons, each built only from the application Context. Neither provider takes the other as a
 * parameter, so Hilt creates them independently.
 */
package ru.ralsavik.dns.app.di

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import ru.ralsavik.dns.app.data.billing.BillingManager
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager

/**
 * Модуль Hilt, отвечающий за зависимости, связанные с биллингом
 */
@Module
@InstallIn(SingletonComponent::class)
object BillingModule {

    /**
     * Обеспечивает создание RuStoreBillingManager
     */
    @Provides
    @Singleton
    fun provideRuStoreBillingManager(
        @ApplicationContext context: Context
    ): RuStoreBillingManager {
        // Passing the application Context rather than an Activity keeps this long-lived singleton
        // from holding a destroyed screen in memory.
        return RuStoreBillingManager(context)
    }
    
    /**
     * Обеспечивает создание BillingManager
     */
    @Provides
    @Singleton
    fun provideBillingManager(@ApplicationContext context: Context): BillingManager {
        // Because of Singleton, Hilt builds this once per process and every injection point
        // receives the same instance.
        return BillingManager(context)
    }
}
