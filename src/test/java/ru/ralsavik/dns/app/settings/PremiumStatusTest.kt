/*
 * Checks the Premium status under Robolectric. The billing manager comes from the Hilt entry point
 * and reads purchases from PurchaseStore. Each test seeds that store with addSubscription or
 * clears it, then triggers a check by starting MainActivity, by calling loadPurchases, or by
 * running SubscriptionRefreshWorker directly. The steps of the first test must run in order: the
 * first start, then a restart inside the check cache window, then the worker. The second test
 * steps through expiry, pause, no purchase, and the one-time compensation kept in the
 * "billing_prefs" shared preferences.
 */
package ru.ralsavik.dns.app.settings

import android.content.Context
import dagger.hilt.EntryPoints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.DAY
import ru.ralsavik.dns.app.TestHost.Companion.addSubscription
import ru.ralsavik.dns.app.TestHost.Companion.app
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.WorkerFactoryEntryPoint
import ru.ralsavik.dns.app.services.SubscriptionRefreshWorker
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import ru.rustore.sdk.pay.PurchaseStore
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/** Статус Premium: проверка при запуске, периодический воркер, кэш проверки и правила hasPremiumSubscription. */
@RunWith(RobolectricTestRunner::class)
class PremiumStatusTest {

    /**
     * A getter, so each access resolves the manager again through the application's Hilt entry
     * point instead of capturing it when the test instance is built.
     */
    private val billing get() = HiltEntryPoint.get(app).ruStoreBillingManager()

    @get:Rule
    val host = TestHost()

    @Before
    fun setUp() = SettingsTestSupport.setUp(host)

    @After
    fun tearDown() = SettingsTestSupport.tearDown()

    /** SubscriptionRefreshWorker, собранный фабрикой воркеров приложения, как его собирает WorkManager. */
    private fun runRefreshWorker(): ListenableWorker.Result {
        val factory = EntryPoints.get(app, WorkerFactoryEntryPoint::class.java).workerFactory()
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        val executor = workManager.workTaskExecutor
        // Built by hand as WorkManager would build it: a random id, empty input, no tags, and the
        // two zeros for the run attempt count and generation. The WorkManager's own executors,
        // database and processor back the progress and foreground updaters.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            workManager.configuration.executor, executor, factory,
            WorkProgressUpdater(workManager.workDatabase, executor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, executor)
        )
        // createWorker may return null or another worker type; either way the cast throws and
        // fails the test.
        val worker = factory.createWorker(app as Context, SubscriptionRefreshWorker::class.java.name, params)
            as SubscriptionRefreshWorker
        // runBlocking runs doWork on the test thread and returns its Result directly, without any
        // WorkManager scheduling.
        return runBlocking { worker.doWork() }
    }

    /**
     * Premium in the sense these tests need: both the billing manager and RalsavikVpnUtils must
     * report an active subscription.
     */
    private fun premium() = billing.hasPremiumSubscription() && RalsavikVpnUtils.hasActiveSubscription()

    @Test
    fun statusFollowsTheStoreAtStartupAndFromTheWorker() {
        // была оплачена, но в платёжном сервисе её больше нет: запуск приложения выключает Premium
        addSubscription()
        // premium() only turns true after loadPurchases has read the subscription just added.
        billing.loadPurchases()
        assertTrue(premium())
        // The purchase disappears from the store, but only a new check can switch Premium off.
        PurchaseStore.clear()
        host.startMainActivity()
        waitUntil("Premium выключен при запуске") { !billing.hasPremiumSubscription() }
        // The VPN utility follows the same status, so it also reports no subscription.
        assertFalse(RalsavikVpnUtils.hasActiveSubscription())

        // оплачено снова: повторный запуск в течение 5 минут берёт статус из кэша проверки
        addSubscription()
        host.startMainActivity()
        // A fixed sleep plus settle gives the start-up check time to run. The assertion after it
        // is negative, so waitUntil could not wait for it.
        Thread.sleep(300)
        ScreenNodes.settle(200)
        // The store holds a subscription again, yet the flag stays off because the second start
        // reused the first check's result.
        assertFalse(billing.hasPremiumSubscription())

        // воркер проверяет принудительно, мимо кэша, и открывает доступ к VPN
        assertEquals(ListenableWorker.Result.success(), runRefreshWorker())
        waitUntil("Premium после воркера") { premium() }
    }

    @Test
    fun hasPremiumSubscriptionHonoursExpiryPauseAndRuStoreCompensation() {
        // оплаченная, но истёкшая подписка
        addSubscription(expiresInMillis = -DAY)
        // expiresInMillis = -DAY puts the expiry one day before now.
        billing.loadPurchases()
        assertFalse(billing.hasPremiumSubscription())

        // приостановленная подписка ещё действует
        PurchaseStore.clear()
        addSubscription(status = SubscriptionPurchaseStatus.PAUSED)
        billing.loadPurchases()
        assertTrue(billing.hasPremiumSubscription())

        // без подписки установка не из RuStore ничего не получает
        PurchaseStore.clear()
        // The store is empty and the installer is the default, so there is neither a purchase nor
        // compensation.
        billing.loadPurchases()
        assertFalse(billing.hasPremiumSubscription())

        // установка из RuStore: компенсационный Premium на 30 дней, один раз
        app.packageManager.setInstallerPackageName(app.packageName, "ru.vk.store")
        val prefs = app.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE)
        // grantedAt is taken before loadPurchases, so the stored end must be at least 30 days
        // later. The range allows up to 60 000 ms more for the time the grant takes; for example,
        // grantedAt + 30*DAY + 5 passes.
        val grantedAt = System.currentTimeMillis()
        billing.loadPurchases()
        assertTrue(billing.hasPremiumSubscription())
        // If the key was never written, the default 0 makes the difference negative and the range
        // check fails.
        val until = prefs.getLong("compensation_premium_until", 0)
        assertTrue(until - grantedAt in 30 * DAY..30 * DAY + 60_000)

        // срок компенсации прошёл: при следующей проверке она не выдаётся заново
        prefs.edit().putLong("compensation_premium_until", grantedAt - 1).commit()
        billing.loadPurchases()
        // Premium stays off, so an expired compensation is not written again with a new end.
        assertFalse(billing.hasPremiumSubscription())
    }
}
