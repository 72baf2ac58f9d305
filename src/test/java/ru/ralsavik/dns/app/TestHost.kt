package ru.ralsavik.dns.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import java.util.Date
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.data.repository.dataStore
import ru.rustore.sdk.pay.PurchaseStore
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/**
 * Хост приложения для тестов (правило JUnit: `@get:Rule val host = TestHost()`).
 *
 * Приложение Robolectric создаёт заново для каждого теста, а часть его состояния живёт в процессе:
 * главный диспетчер Compose, WorkManager, хранилище настроек DataStore, покупки платёжной заглушки.
 * Правило возвращает их в начальное состояние до и после теста и закрывает открытые тестом окна,
 * чтобы тесты не зависели от порядка запуска.
 */
class TestHost : ExternalResource() {

    private val started = mutableListOf<ActivityController<*>>()
    private val savedProperties = mutableMapOf<String, String?>()

    override fun before() {
        resetComposeDispatcher()
        resetAppState()
    }

    override fun after() {
        started.filterNot { it.get().isDestroyed }.forEach { it.close() }
        ScreenNodes.settle(500)
        resetAppState()
        savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        resetWorkManager()
    }

    /** Activity [type] (по [intent]); закрывается после теста. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { started += it }

    /** MainActivity, запущенная как из лаунчера (или по [intent]) и отработавшая запуск. */
    fun startMainActivity(intent: Intent? = null): MainActivity =
        launch(MainActivity::class.java, intent).setup().get().also { ScreenNodes.settle() }

    /**
     * До конца теста HTTP(S)-запросы к внешним адресам идут через [server] как через прокси, простые
     * сокеты к ним (проверка сети по IP) — на закрытый порт этой машины: в сеть не уходит ничего.
     * Адреса этой машины — напрямую. Задаётся системными свойствами: их читает при каждом запросе
     * ProxySelector JVM, который клиенты OkHttp приложения берут при создании.
     */
    fun proxyTo(server: MockWebServer) {
        mapOf(
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to server.port.toString(),
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to server.port.toString(),
            "socksProxyHost" to "127.0.0.1", "socksProxyPort" to "1"
        ).forEach { (key, value) ->
            savedProperties.getOrPut(key) { System.getProperty(key) }
            System.setProperty(key, value)
        }
    }

    companion object {
        const val DAY = 24 * 60 * 60 * 1000L

        val app: RalsavikApplication get() = RuntimeEnvironment.getApplication() as RalsavikApplication

        /**
         * Главный диспетчер Compose один на процесс и помнит Choreographer первого теста
         * (robolectric#9043) и свои вызовы, отправленные в очередь, которую Robolectric между
         * тестами очищает. Без сброса кадры следующих тестов не приходят.
         */
        private fun resetComposeDispatcher() {
            val uiDispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            ReflectionHelpers.setField(uiDispatcher, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(uiDispatcher.frameClock, "choreographer", Choreographer.getInstance())
            ReflectionHelpers.setField(uiDispatcher, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(uiDispatcher, "scheduledFrameDispatch", false)
        }

        /** Пустое хранилище настроек (оно живёт в процессе дольше одного теста), ни одной покупки. */
        private fun resetAppState() {
            PurchaseStore.clear()
            editSettings { it.clear() }
        }

        /**
         * WorkManager — один на процесс; следующий тест запускает своё приложение, и WorkManager должен
         * быть создан заново, с его фабрикой воркеров и базой.
         */
        private fun resetWorkManager() {
            WorkManagerImpl.getInstance()?.cancelAllWork()?.result?.get()
            WorkManagerImpl.setDelegate(null)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        }

        /**
         * DataStore выполняет запись в контексте того, кто её начал; записи моделей представления ждут
         * главного потока. Поэтому обращение к хранилищу идёт из фонового потока, а главный поток
         * тем временем отрабатывает свою очередь.
         */
        private fun <T> withMainLooper(block: suspend () -> T): T {
            val result = CoroutineScope(Dispatchers.IO).async { block() }
            waitUntil("хранилище настроек не ответило") { result.isCompleted }
            return runBlocking { result.await() }
        }

        /** Запись в хранилище настроек приложения. */
        fun editSettings(transform: (MutablePreferences) -> Unit) {
            withMainLooper { app.dataStore.edit(transform) }
        }

        /** Значение в хранилище настроек после всех начатых записей. */
        fun <T> stored(key: Preferences.Key<T>): T? = withMainLooper {
            app.dataStore.updateData { it }
            app.dataStore.data.first()[key]
        }

        /** Оплаченная подписка в платёжной заглушке — так её «покупает» только тест. */
        fun addSubscription(
            expiresInMillis: Long = 30 * DAY,
            status: SubscriptionPurchaseStatus = SubscriptionPurchaseStatus.ACTIVE
        ) {
            PurchaseStore.add(
                SubscriptionPurchase(
                    PurchaseId("test-purchase"),
                    ProductId(RuStoreBillingManager.PREMIUM_PRODUCT_ID),
                    status,
                    Date(System.currentTimeMillis() + expiresInMillis)
                )
            )
        }

        /**
         * Сеть с выходом в Интернет (у Robolectric сеть есть, но без этого признака). С [notifyCallbacks]
         * об этом узнают и зарегистрированные слушатели сети: WorkManager снимает ограничение CONNECTED
         * и запускает ждущие работы.
         */
        fun goOnline(notifyCallbacks: Boolean = false) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val network = connectivity.activeNetwork!!
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            if (notifyCallbacks) shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        }

        /**
         * Ждёт [condition], которое выполняют фоновые потоки (Room, DataStore, сеть, WorkManager, сервисы).
         * Они работают по настоящим часам, а главный поток — по часам Robolectric: его часы идут
         * вслед за настоящими.
         */
        fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
            val looper = shadowOf(Looper.getMainLooper())
            val start = System.currentTimeMillis()
            val mainStart = SystemClock.uptimeMillis()
            while (!condition()) {
                val elapsed = System.currentTimeMillis() - start
                if (elapsed > timeoutMs) throw AssertionError("не дождались: $what")
                val behind = elapsed - (SystemClock.uptimeMillis() - mainStart)
                looper.idleFor(Duration.ofMillis(behind.coerceIn(10, 500)))
                Thread.sleep(10)
            }
        }
    }
}
