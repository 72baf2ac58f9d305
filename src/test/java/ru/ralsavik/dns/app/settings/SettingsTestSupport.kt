package ru.ralsavik.dns.app.settings

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Date
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.RalsavikApplication
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.data.repository.dataStore
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService
import ru.rustore.sdk.pay.PurchaseStore
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/**
 * Общее для тестов настроек: приложение, запуск MainActivity, хранилище настроек, покупки в
 * платёжной заглушке, сеть и диалоги Compose (они живут в своём окне, не в окне activity).
 */
internal object SettingsTestSupport {

    const val DAY = 24 * 60 * 60 * 1000L

    val app: RalsavikApplication get() = RuntimeEnvironment.getApplication() as RalsavikApplication

    private var proxy: MockWebServer? = null
    private var previousProxySelector: ProxySelector? = null

    /**
     * Чистое состояние: пустое хранилище настроек (оно живёт в процессе дольше одного теста),
     * ни одной покупки, VPN не запущен, все HTTP-запросы уходят на локальный сервер.
     */
    fun setUp() {
        // Главный диспетчер Compose один на процесс и помнит Choreographer первого теста
        // (robolectric#9043) и свои вызовы, отправленные в очередь, которую Robolectric между
        // тестами очищает. Без сброса кадры следующих тестов не приходят.
        val uiDispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(uiDispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(uiDispatcher.frameClock, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(uiDispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(uiDispatcher, "scheduledFrameDispatch", false)
        reset()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        proxy = server
        previousProxySelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", server.port)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    fun tearDown() {
        ScreenNodes.settle(200)
        reset()
        ProxySelector.setDefault(previousProxySelector)
        proxy?.shutdown()
    }

    private fun reset() {
        PurchaseStore.clear()
        AdGuardDnsVpnService.isRunningStatic = false
        withMainLooper { app.dataStore.edit { it.clear() } }
    }

    /**
     * DataStore выполняет запись в контексте того, кто её начал; записи моделей представления ждут
     * главного потока. Поэтому обращение к хранилищу идёт из фонового потока, а главный поток
     * тем временем отрабатывает свою очередь.
     */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        repeat(150) {
            if (result.isCompleted) return runBlocking { result.await() }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        error("хранилище настроек не ответило")
    }

    /** Значение в хранилище после всех начатых записей. */
    fun <T> stored(key: Preferences.Key<T>): T? = withMainLooper {
        app.dataStore.updateData { it }
        app.dataStore.data.first()[key]
    }

    fun startMainActivity(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenNodes.settle()
        return activity
    }

    /** Сеть с выходом в Интернет (по умолчанию у Robolectric сеть есть, но без этого признака). */
    fun connectNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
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

    /** Ждёт условие, которое выполняют фоновые потоки (Dispatchers.IO, WorkManager), не дольше ~3 с. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(60) {
            if (condition()) return
            ScreenNodes.settle(100)
            Thread.sleep(50)
        }
        check(condition()) { "не дождались: $what" }
    }

    /** Нажимает переключатель в строке с заголовком [title] (ближайший к нему по вертикали). */
    fun toggle(activity: Activity, title: String) {
        val label = textNode(activity, title)
        val nodes = ScreenNodes.nodes(activity)
        val switch = nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { abs(it.boundsInWindow.center.y - label.boundsInWindow.center.y) }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenNodes.settle(500)
    }

    /** Узлы открытого диалога Compose (последнего показанного). */
    private fun dialogNodes(): List<SemanticsNode> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        val result = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            result += node
            node.children.forEach(::collect)
        }
        fun walk(view: View) {
            if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return result
    }

    fun dialogTexts(): List<String> =
        dialogNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun clickInDialog(text: String) {
        var node: SemanticsNode? = dialogNodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        } ?: error("нет «$text» в диалоге: ${dialogTexts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenNodes.settle(500)
    }

    /**
     * Robolectric не рисует окно, а Compose раскладывает изменённое дерево при отрисовке; без этого
     * размеры и положения узлов остаются прежними.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout(activity: Activity) {
        fun walk(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }

    /**
     * Нажатие после раскладки: Scaffold и другие SubcomposeLayout составляют содержимое только
     * при измерении, до него нужных узлов в дереве ещё нет.
     */
    fun click(activity: Activity, text: String) {
        layout(activity)
        ScreenNodes.click(activity, text)
    }

    /** Тексты на экране после раскладки. */
    fun screenTexts(activity: Activity): List<String> {
        layout(activity)
        return ScreenNodes.texts(activity)
    }

    fun assertShown(activity: Activity, vararg texts: String) {
        val shown = screenTexts(activity)
        texts.forEach { check(it in shown) { "«$it» нет на экране: $shown" } }
    }

    fun textNode(activity: Activity, text: String): SemanticsNode {
        layout(activity)
        return ScreenNodes.nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        } ?: error("нет «$text» на экране: " +
            ScreenNodes.nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } })
    }
}
