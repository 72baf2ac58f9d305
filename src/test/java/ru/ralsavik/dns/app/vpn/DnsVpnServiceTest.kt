package ru.ralsavik.dns.app.vpn

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.services.BootCompletedEntryPoint
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService
import ru.ralsavik.dns.app.vpn.adguard.VpnState

/** DNS VPN: команды сервиса, пересылка DNS-запросов из туннеля на сервер 127.0.0.1 и ответы. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class DnsVpnServiceTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    private val upstream = LocalDnsServer("10.1.2.3")
    /**
     * The whole list is compared, so any extra broadcast fails the checks.
     */
    private val states = mutableListOf<Boolean>()
    private var service: ServiceController<AdGuardDnsVpnService>? = null

    @Before
    fun pointDnsServerHere() {
        // Registered as not exported, so only broadcasts from the app itself are recorded.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the extra is recorded as false.
                states += intent.getBooleanExtra("running", false)
            }
        }, IntentFilter(AdGuardDnsVpnService.ACTION_VPN_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        upstream.serveApp()
    }

    @After
    fun stop() {
        service?.destroy()
        upstream.close()
    }

    private fun connect(): HostTunnel {
        // Kept in the field so @After destroys the service even if the wait below fails.
        service = Robolectric.buildService(
            AdGuardDnsVpnService::class.java, Intent(AdGuardDnsVpnService.ACTION_CONNECT)
        ).create().startCommand(0, 1)
        // состояние CONNECTED сервис ставит в фоне сразу после флага работы
        waitUntil("DNS VPN подключён") { AdGuardDnsVpnService.isRunning() && VpnState.current == VpnState.CONNECTED }
        // The !! fails if the service never built a tunnel.
        return HostTunnel.current!!
    }

    @Test
    fun connectRelaysQueriesAndNotificationActionDisconnects() {
        val tunnel = connect()
        assertEquals(VpnState.CONNECTED, VpnState.current)
        // The foreground notification uses id 1, which is looked up again below.
        assertEquals(1, shadowOf(service!!.get()).lastForegroundNotificationId)
        // The tunnel must route at least both resolver addresses as single-host routes.
        assertTrue(tunnel.routes.containsAll(listOf("8.8.8.8/32", "1.1.1.1/32")))
        waitUntil("STATE_CHANGED") { states == listOf(true) }

        // запрос приложения к 8.8.8.8 уходит на сервер, ответ возвращается приложению
        val query = Packets.dnsQuery(0x1234, "example.test")
        // Protocol 17 is UDP: a query from port 40000 to port 53 at 8.8.8.8.
        tunnel.send(Packets.ipv4(17, "10.0.0.2", "8.8.8.8", Packets.udp(40000, 53, query)))
        val reply = tunnel.receive()
        // The reply must be byte-identical to one built with swapped addresses and ports around
        // the answer to this exact query.
        assertArrayEquals(
            Packets.ipv4(17, "8.8.8.8", "10.0.0.2", Packets.udp(53, 40000, Packets.dnsAnswer(query, "10.1.2.3"))),
            reply
        )

        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The count reads 1 after the single relayed query.
        val notification = shadowOf(notifications).getNotification(1)
        assertTrue(
            NotificationCompat.getContentText(notification).toString()
                .endsWith("Обработано DNS-запросов: 1")
        )

        // «Отключить» в уведомлении
        val action = notification.actions.single()
        assertEquals("Отключить", action.title)
        // The PendingIntent's saved intent is delivered as start id 2, as a tap on the action
        // would deliver it.
        service!!.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        // The stop takes effect within startCommand, but the broadcast arrives later, hence the
        // wait below.
        assertFalse(AdGuardDnsVpnService.isRunning())
        assertEquals(VpnState.DISCONNECTED, VpnState.current)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        waitUntil("STATE_CHANGED после остановки") { states == listOf(true, false) }
    }

    @Test
    fun packetsOtherThanIpv4UdpTo53GoBackUnchanged() {
        val tunnel = connect()
        val query = Packets.dnsQuery(7, "other.test")

        // UDP на другой порт, TCP на 53, IPv6, пакет короче заголовков IPv4 и UDP
        val passed = listOf(
            Packets.ipv4(17, "10.0.0.2", "1.1.1.1", Packets.udp(40002, 80, query)),
            Packets.ipv4(6, "10.0.0.2", "1.1.1.1", Packets.udp(40003, 53, query)),
            Packets.ipv6Udp("fd00::2", "2001:4860:4860::8888", Packets.udp(40004, 53, query)),
            Packets.ipv4(17, "10.0.0.2", "1.1.1.1", Packets.udp(40005, 53, ByteArray(0))).copyOf(24),
        )
        passed.forEach { packet ->
            tunnel.send(packet)
            // Each packet must come back unchanged, in the order sent.
            assertArrayEquals(packet, tunnel.receive())
        }
        // The upstream count of zero shows that none of them was forwarded.
        assertEquals(0, upstream.queries.get())
    }

    @Test
    fun lateAnswerIsNotTakenForTheNextQueryAndSlowQueryHoldsUpNoOther() {
        val tunnel = connect()
        // The local helpers fix the addresses so that only the source port and the DNS message
        // vary.
        fun query(port: Int, dns: ByteArray) = Packets.ipv4(17, "10.0.0.2", "8.8.8.8", Packets.udp(port, 53, dns))
        fun answer(port: Int, dns: ByteArray) =
            Packets.ipv4(17, "8.8.8.8", "10.0.0.2", Packets.udp(53, port, Packets.dnsAnswer(dns, "10.1.2.3")))

        // ответ на первый запрос приходит после тайм-аута (5 с) и не достаётся следующему запросу
        upstream.holdNext = true
        tunnel.send(query(40010, Packets.dnsQuery(1, "late.test")))
        waitUntil("первый запрос у сервера") { upstream.queries.get() == 1 }
        // Sleeps past the timeout so the first query has been given up before its answer is let
        // out.
        Thread.sleep(6000)
        upstream.release()
        val next = Packets.dnsQuery(2, "next.test")
        tunnel.send(query(40011, next))
        // The answer must carry port 40011 and id 2; taking the late answer would put the first
        // query's bytes here.
        assertArrayEquals(answer(40011, next), tunnel.receive())

        // пока сервер не ответил на один запрос, ответ на другой приходит раньше тайм-аута
        upstream.holdNext = true
        tunnel.send(query(40012, Packets.dnsQuery(3, "slow.test")))
        // The count is 3 because two queries came earlier.
        waitUntil("медленный запрос у сервера") { upstream.queries.get() == 3 }
        val other = Packets.dnsQuery(4, "other.test")
        tunnel.send(query(40013, other))
        // The 3000 ms limit is shorter than the held query's wait, so this answer must not be
        // queued behind it.
        assertArrayEquals(answer(40013, other), tunnel.receive(timeoutMs = 3000))
    }

    @Test
    fun systemRestartReconnectsOnlyWhenDnsOverVpnIsOn() {
        // Built without a start command; onStartCommand is then called with a null intent, as for
        // a system restart.
        val controller = Robolectric.buildService(AdGuardDnsVpnService::class.java).create()
        service = controller
        controller.get().onStartCommand(null, 0, 1)
        // A fixed wait, because the assertion after it is negative.
        Thread.sleep(300)
        assertFalse(AdGuardDnsVpnService.isRunning())

        // The settings repository comes through the boot entry point; updateDnsOverVpnEnabled
        // suspends, hence runBlocking.
        val settings = EntryPointAccessors.fromApplication(app, BootCompletedEntryPoint::class.java)
            .settingsRepository()
        runBlocking { settings.updateDnsOverVpnEnabled(true) }
        // The same null intent now reconnects, because DNS over VPN is stored as enabled.
        controller.get().onStartCommand(null, 0, 2)
        waitUntil("переподключение после перезапуска") { AdGuardDnsVpnService.isRunning() }
    }
}
