/*
 * Tests the connection-mode screen and VpnModeViewModel. The first test finds items by their
 * visible text in the Compose semantics tree, at the fixed screen size given in @Config, and
 * checks what lands in preferences. The second test stores PROXY_PAC with a PAC address that
 * always answers 404, then checks that reconnect falls back to DISABLED with an error message.
 */
package ru.ralsavik.dns.app.vpn

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.ScreenNodes.texts
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.ui.viewmodels.VpnModeViewModel

/** Режим подключения: экран из меню, выбор режима, автопереключение и сохранённый режим. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class VpnModeTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun connectionModeScreenChoosesModeAndAutoSwitch() {
        val activity = host.startMainActivity()
        ScreenNodes.click(activity, "Меню")
        ScreenNodes.click(activity, "Режим подключения")
        ScreenNodes.settle()
        val texts = texts(activity)
        listOf("Режим соединения", "Только DNS", "Резервный сервер (PAC)", "Отключено", "Неактивен").forEach {
            assertTrue("$it нет на экране: $texts", it in texts)
        }

        // без подписки DNS не запускается: ошибка на экране, режим не сохраняется
        ScreenNodes.click(activity, "Только DNS")
        ScreenNodes.settle()
        assertTrue("Не удалось запустить DNS" in texts(activity))
        // The failed start writes nothing, so vpn_mode stays absent rather than set to a mode.
        assertFalse(prefs.contains("vpn_mode"))

        ScreenNodes.click(activity, "Отключено")
        ScreenNodes.settle()
        // Picking Отключено both stores DISABLED and removes the earlier error text.
        assertEquals("DISABLED", prefs.getString("vpn_mode", null))
        assertFalse("Не удалось запустить DNS" in texts(activity))

        // второй переключатель — автоматический выбор режима, по умолчанию включён
        val autoSwitch = ScreenNodes.nodes(activity)
            .filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }[1]
        // The OnClick action is called directly instead of a tap; index 1 relies on the screen
        // showing the switches in this order.
        autoSwitch.config[SemanticsActions.OnClick].action!!.invoke()
        ScreenNodes.settle(500)
        // The default of true means that this passes only if false was written.
        assertFalse(prefs.getBoolean("vpn_auto_switch", true))
    }

    @Test
    fun reconnectReappliesStoredModeAndFailedPacDownloadLeavesVpnOff() {
        // use shuts the server down even when an assertion fails.
        MockWebServer().use { pacServer ->
            repeat(3) { pacServer.enqueue(MockResponse().setResponseCode(404)) }
            prefs.edit().putString("vpn_mode", "PROXY_PAC")
                .putString("backup_server_url", pacServer.url("/proxy.pac").toString()).commit()
            // The activity starts only after the preferences are written, so the ViewModel reads
            // PROXY_PAC.
            val activity = host.launch(MainActivity::class.java).setup().get()
            val viewModel = ViewModelProvider(activity)[VpnModeViewModel::class.java]
            assertEquals(VpnMode.PROXY_PAC, viewModel.currentMode.value)

            viewModel.reconnect()
            // Three requests match the three queued 404s; isLoading must also be false, because
            // the mode changes only after the last attempt.
            waitUntil("переподключение") { pacServer.requestCount == 3 && !viewModel.isLoading.value }
            assertEquals(VpnMode.DISABLED, viewModel.currentMode.value)
            assertEquals("DISABLED", prefs.getString("vpn_mode", null))
            assertEquals("Прокси не найден. Проверьте интернет.", viewModel.connectionError.value)
        }
    }
}
