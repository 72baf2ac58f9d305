package ru.ralsavik.dns.app.settings

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.InetAddress
import kotlin.math.abs
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/**
 * Общее для тестов настроек (остальное — в [TestHost] и [ScreenNodes]): локальный сервер вместо
 * сети, состояние VPN, переключатели и узлы по заголовку.
 */
internal object SettingsTestSupport {

    /**
     * Set in setUp; if it is still null, tearDown only resets the flag.
     */
    private var server: MockWebServer? = null

    /** VPN не запущен, все HTTP-запросы уходят на локальный сервер (он отвечает 404). */
    fun setUp(host: TestHost) {
        AdGuardDnsVpnService.isRunningStatic = false
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
            }
            // Port 0 lets the system choose a free port.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        this.server = server
        // The proxy is pointed at the server only after start, once its address and port exist.
        host.proxyTo(server)
    }

    fun tearDown() {
        AdGuardDnsVpnService.isRunningStatic = false
        server?.shutdown()
    }

    /** Нажимает переключатель в строке с заголовком [title] (ближайший к нему по вертикали). */
    fun toggle(activity: Activity, title: String) {
        val label = textNode(activity, title)
        val nodes = ScreenNodes.nodes(activity)
        // Only nodes with a ToggleableState count as switches, and the one whose vertical centre
        // is nearest the label's wins: with the label at y=300 and switches at 290 and 420, the
        // first is chosen. minBy throws if none is on screen.
        val switch = nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { abs(it.boundsInWindow.center.y - label.boundsInWindow.center.y) }
        // The click action is invoked directly rather than through a touch, then settle lets
        // recomposition and coroutines run; the !! fails if the action has no lambda.
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenNodes.settle(500)
    }

    fun assertShown(activity: Activity, vararg texts: String) {
        val shown = ScreenNodes.texts(activity)
        // check throws IllegalStateException with every text on screen when any text is missing.
        texts.forEach { check(it in shown) { "«$it» нет на экране: $shown" } }
    }

    /**
     * Returns the first node that has an exact text entry; partial matches do not count, and a
     * failure lists all texts on screen.
     */
    fun textNode(activity: Activity, text: String): SemanticsNode =
        ScreenNodes.nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        } ?: error("нет «$text» на экране: " + ScreenNodes.texts(activity))
}
