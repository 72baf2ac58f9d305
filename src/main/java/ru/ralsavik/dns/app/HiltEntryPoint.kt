/*
 * Lets code outside Hilt injection fetch the singleton-scoped billing managers through the
 * companion's get.
 */
package ru.ralsavik.dns.app

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import ru.ralsavik.dns.app.data.billing.BillingManager
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager

@EntryPoint
@InstallIn(SingletonComponent::class)
interface HiltEntryPoint {
    fun billingManager(): BillingManager
    fun ruStoreBillingManager(): RuStoreBillingManager

    companion object {
        fun get(context: Context): HiltEntryPoint {
            // Uses the application context, so callers may pass any Context and still reach the
            // singleton component.
            return EntryPoints.get(context.applicationContext, HiltEntryPoint::class.java)
        }
    }
}
