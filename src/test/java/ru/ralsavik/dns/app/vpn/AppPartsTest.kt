/*
 * Covers three parts without a screen flow: the boot receiver rescheduling the news check,
 * DnsStatusViewModel's error fields and counters, and two alternate DNS adapters.
 * ShadowTunnelBuilder and ShadowHostVpnService make tunnel building produce a HostTunnel the test
 * can inspect. In the view model test, time advances by idling the main looper, not by sleeping.
 */
package ru.ralsavik.dns.app.vpn

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.ui.viewmodels.DnsStatus
import ru.ralsavik.dns.app.ui.viewmodels.DnsStatusViewModel
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** Перезагрузка устройства, состояние DNS (DnsStatusViewModel) и запасные движки DNS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class AppPartsTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootCompletedReschedulesNewsCheck() {
        val workManager = WorkManager.getInstance(app)
        // Cancelling and waiting on result.get() leaves the state CANCELLED, so only the broadcast
        // can make it ENQUEUED again; single() also requires exactly one entry.
        workManager.cancelUniqueWork("news_check_work").result.get()
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("news_check_work").get().single().state)

        // The receiver runs later on the main looper, so the result is polled.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("проверка новостей снова в расписании") {
            workManager.getWorkInfosForUniqueWork("news_check_work").get().any { it.state == WorkInfo.State.ENQUEUED }
        }
        // The boot broadcast must not start the DNS VPN here.
        assertFalse(AdGuardDnsVpnService.isRunning())
    }

    @Test
    fun dnsStatusCountsWhileActiveKeepsTotalsWhileConnectingAndResets() {
        // setup() drives the activity through create, start and resume before the ViewModel is
        // taken.
        val activity = host.launch(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[DnsStatusViewModel::class.java]
        val looper = shadowOf(Looper.getMainLooper())

        // текст ресурса важнее строки ошибки
        viewModel.setDnsStatus(DnsStatus.ERROR, errorResId = R.string.vpn_inactive, errorMsg = "сбой")
        assertNull(viewModel.uiState.value.errorMsg)
        assertEquals(R.string.vpn_inactive, viewModel.uiState.value.errorResId)
        viewModel.setDnsStatus(DnsStatus.ERROR, errorMsg = "сбой")
        assertEquals("сбой", viewModel.uiState.value.errorMsg)
        viewModel.clearError()
        assertNull(viewModel.uiState.value.errorMsg)

        viewModel.setDnsStatus(DnsStatus.ACTIVE)
        // idleFor moves the main looper clock by 3 s, so connectionDuration reads 3. Any byte
        // count from 100 to 4999 is accepted.
        looper.idleFor(Duration.ofSeconds(3))
        val active = viewModel.uiState.value
        assertEquals(3L, active.connectionDuration)
        assertTrue(active.bytesProcessed in 100L until 5000L)

        viewModel.setDnsStatus(DnsStatus.CONNECTING)
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(viewModel.uiState.value.isConnecting)
        // Equality with a copy of the active state shows that CONNECTING keeps the duration and
        // bytes and changes only status and isConnecting, even after 3 more seconds.
        assertEquals(active.copy(status = DnsStatus.CONNECTING, isConnecting = true), viewModel.uiState.value)

        // Both counters drop to zero right after INACTIVE, without idling the looper.
        viewModel.setDnsStatus(DnsStatus.INACTIVE)
        assertEquals(0L, viewModel.uiState.value.connectionDuration)
        assertEquals(0L, viewModel.uiState.value.bytesProcessed)
    }

    @Test
    fun dohAdapterResolvesThroughLocalServerAndIntraReportsNoEngine() {
        val doh = MockWebServer()
        doh.dispatcher = object : Dispatcher() {
            // Builds an answer for whatever DNS message the POST body carries, so the adapter's
            // check gets a valid reply with 10.1.2.3.
            override fun dispatch(request: RecordedRequest) = MockResponse()
                .setHeader("Content-Type", "application/dns-message")
                .setBody(Buffer().write(Packets.dnsAnswer(request.body.readByteArray(), "10.1.2.3")))
        }
        // use shuts the server down at the end of the block.
        doh.use {
            val adapter = SimpleDnsVpnAdapter(app, doh.url("/dns-query").toString(), "127.0.0.1")
            assertTrue(runBlocking { adapter.checkDohAvailability() })
            // The first recorded request is the availability query; it must be a POST with the DNS
            // message content type.
            val query = doh.takeRequest()
            assertEquals("POST", query.method)
            assertEquals("application/dns-message", query.getHeader("Content-Type"))
        }

        // Created without a start command, the service only serves as the VpnService passed to the
        // adapter.
        val service = Robolectric.buildService(AdGuardDnsVpnService::class.java).create().get()
        val intra = IntraDnsVpnAdapter(app)
        // start reports failure, and the adapter then reports itself inactive.
        assertFalse(intra.start(service))
        assertFalse(intra.isActive())
        // туннель, созданный до ошибки, закрыт
        assertTrue(HostTunnel.current!!.closed)
    }
}
