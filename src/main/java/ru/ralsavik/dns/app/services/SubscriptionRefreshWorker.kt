package ru.ralsavik.dns.app.services

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import timber.log.Timber

/**
 * Периодически обновляет статус Premium-подписки RuStore, чтобы истёкшая или отменённая подписка
 * перестала открывать платные функции и без перезапуска приложения.
 */
@HiltWorker
class SubscriptionRefreshWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val billingManager: RuStoreBillingManager
) : CoroutineWorker(context, params) {

    companion object {
        private const val WORK_NAME = "subscription_refresh"
        private const val REFRESH_INTERVAL_HOURS = 6L

        /**
         * Планирует проверку подписки раз в REFRESH_INTERVAL_HOURS часов при наличии сети.
         * KEEP leaves an already scheduled request as it is, so calling this on every start is safe.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SubscriptionRefreshWorker>(REFRESH_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Timber.d("SubscriptionRefreshWorker: проверка подписки запланирована каждые $REFRESH_INTERVAL_HOURS ч")
        }
    }

    override suspend fun doWork(): Result {
        // forceApiCheck bypasses the 5-minute cache, so each run reloads the purchases. The reload
        // finishes asynchronously; the value returned here is the status known before it.
        val isPremium = billingManager.refreshPremiumStatus(forceApiCheck = true)
        Timber.d("SubscriptionRefreshWorker: обновление подписки запущено, текущий premium=$isPremium")
        return Result.success()
    }
}
