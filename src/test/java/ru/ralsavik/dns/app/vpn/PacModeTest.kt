package ru.ralsavik.dns.app.vpn

import android.content.pm.PackageInfo
import android.service.quicksettings.Tile
import androidx.preference.PreferenceManager
import dagger.hilt.android.EntryPointAccessors
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.ralsavik.dns.app.data.model.VpnMode

/**
 * Режим запасного сервера с плитки: PAC скачивается с сервера 127.0.0.1, локальный прокси
 * отправляет домены из PAC через прокси из строки PROXY, остальные — напрямую.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class PacModeTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * pacServer serves the script, remoteProxy plays the upstream proxy named in the PROXY line,
     * and origin is the destination that is reached directly.
     */
    private val pacServer = MockWebServer()
    private val remoteProxy = MockWebServer()
    private val origin = MockWebServer()
    private var service: ServiceController<ProxyPacVpnService>? = null

    /**
     * service stays null when the test fails before the service is built, which is why the call
     * uses ?.
     */
    @After
    fun stop() {
        service?.destroy()
        listOf(pacServer, remoteProxy, origin).forEach { it.shutdown() }
    }

    @Test
    fun pacTileDownloadsPacAndProxyRoutesByItsDomains() {
        // Started first, so its port is fixed when the template below puts it into the PROXY line.
        remoteProxy.start()
        // The regex matches blocked.test and any subdomain of it; only those hosts get the PROXY
        // answer, and every other host gets DIRECT.
        pacServer.enqueue(MockResponse().setBody(
            """
            var domains = [/^(.*\.)?blocked\.test$/];
            function FindProxyForURL(url, host) {
              for (var i = 0; i < domains.length; i++) if (domains[i].test(host)) return "PROXY 127.0.0.1:${remoteProxy.port}";
              return "DIRECT";
            }
            """.trimIndent()
        ))
        // MockWebServer answers from its queue whatever the path is, so /proxy.pac gets the
        // enqueued script; commit() writes synchronously before the tile runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("backup_server_url", pacServer.url("/proxy.pac").toString()).commit()
        // From now on VpnService.prepare reports consent as already given, so the tile starts the
        // service instead of the consent screen it opens in TilesTest.
        ShadowVpnService.setPrepareResult(null)
        // из мессенджеров на устройстве только WhatsApp
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

        val tile = Robolectric.buildService(ProxyPacVpnTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        // The start happens asynchronously; peekNextStartedService only looks at the intent, and
        // the next line takes it from the queue.
        waitUntil("запуск ProxyPacVpnService") { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(ProxyPacVpnService.ACTION_START, start.action)
        // Robolectric does not run started services by itself: the service is built from the
        // captured intent and gets onStartCommand with startId 1.
        service = Robolectric.buildService(ProxyPacVpnService::class.java, start).create().startCommand(0, 1)

        val vpnModeManager = EntryPointAccessors.fromApplication(app, ProxyPacTileEntryPoint::class.java).vpnModeManager()
        waitUntil("режим PROXY_PAC") { vpnModeManager.currentMode.value == VpnMode.PROXY_PAC }
        assertEquals(2001, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertEquals("PROXY_PAC", PreferenceManager.getDefaultSharedPreferences(app).getString("vpn_mode", null))
        // The shadow's addDisallowedApplication throws for packages that the package manager
        // lacks, which is why com.whatsapp is installed above; the list fixes both order and
        // contents.
        assertEquals(listOf(app.packageName, "com.whatsapp"), HostTunnel.current!!.disallowed)

        // HTTP к домену из PAC идёт через удалённый прокси
        remoteProxy.enqueue(MockResponse().setBody("через прокси"))
        // Through an HTTP proxy, OkHttp sends the absolute URL in the request line; the test
        // checks that line as it arrives at remoteProxy.
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 18118))).build()
        val viaProxy = client.newCall(Request.Builder().url("http://news.blocked.test/page").build()).execute()
        assertEquals("через прокси", viaProxy.body!!.string())
        assertEquals("GET http://news.blocked.test/page HTTP/1.1", remoteProxy.takeRequest().requestLine)

        // CONNECT к другому хосту идёт напрямую; байты, пришедшие вместе с CONNECT, не теряются
        origin.enqueue(MockResponse().setBody("напрямую").setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        val target = "127.0.0.1:${origin.port}"
        val answer = Socket("127.0.0.1", 18118).use { socket ->
            socket.getOutputStream().write(
                ("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n" +
                    "GET /direct HTTP/1.1\r\nHost: $target\r\nConnection: close\r\n\r\n").toByteArray()
            )
            // Closing only the output side gives the proxy end of input while replies can still
            // arrive; readBytes ends when origin disconnects, as DISCONNECT_AT_END makes it do.
            socket.shutdownOutput()
            socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 Connection Established"))
        assertTrue(answer, answer.endsWith("напрямую"))
        assertEquals("/direct", origin.takeRequest().path)

        // открытая панель показывает режим, нажатие выключает его
        tile.onStopListening()
        // Stopping and starting the listener acts like reopening the panel, so the tile shows the
        // state of the current mode.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(ProxyPacVpnService.ACTION_STOP, stopIntent.action)
        // The stop intent, like the start intent, is delivered by hand, here with startId 2.
        service!!.withIntent(stopIntent).startCommand(0, 2)
        assertFalse(ProxyPacVpnServiceHolder.isRunning())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
