package ru.ralsavik.dns.app.vpn

import android.app.Activity
import android.service.quicksettings.Tile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** Плитки быстрых настроек: согласие на VPN, включение и выключение, состояние плитки. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class TilesTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created when the field is set up, so its socket and daemon thread exist before each test;
     * close() in stop also clears the system properties.
     */
    private val upstream = LocalDnsServer("10.1.2.3")
    private var service: ServiceController<AdGuardDnsVpnService>? = null

    @After
    fun stop() {
        service?.destroy()
        upstream.close()
    }

    @Test
    fun dnsTileAsksConsentThenTogglesDnsVpn() {
        upstream.serveApp()
        val tile = Robolectric.buildService(RalsavikVpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // согласия ещё нет: плитка открывает VpnPermissionActivity, та — системный запрос
        tile.onClick()
        // Robolectric does not start the activity that the tile asked for, so the captured intent
        // is launched here.
        val consent = host.launch(VpnPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val request = shadowOf(consent.get()).nextStartedActivityForResult
        // From here prepare reports consent as given, as it would after the user accepts the
        // system dialog.
        ShadowVpnService.setPrepareResult(null)
        // Delivering RESULT_OK to the pending request is what makes the activity finish and start
        // the connect intent.
        shadowOf(consent.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(consent.get().isFinishing)
        val connect = shadowOf(app).nextStartedService
        assertEquals(AdGuardDnsVpnService.ACTION_CONNECT, connect.action)
        service = Robolectric.buildService(AdGuardDnsVpnService::class.java, connect).create().startCommand(0, 1)
        // The tile state changes asynchronously, so the test polls for it.
        waitUntil("плитка активна") { tile.qsTile.state == Tile.STATE_ACTIVE }

        tile.onClick()
        // The second click starts the disconnect intent, which is delivered with startId 2.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitUntil("плитка неактивна") { tile.qsTile.state == Tile.STATE_INACTIVE }

        // согласие есть: запасной сервер останавливается, DNS VPN запускается сразу
        tile.onClick()
        // The queue of started services keeps their order: stopping the PAC service comes before
        // connecting DNS.
        assertEquals(ProxyPacVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertEquals(AdGuardDnsVpnService.ACTION_CONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun pacTileWithoutConsentOpensConsentScreen() {
        val tile = Robolectric.buildService(ProxyPacVpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Резервный сервер (PAC)", tile.qsTile.label)

        tile.onClick()
        assertEquals(VpnPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Peek without consuming confirms that no service was started at all.
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
