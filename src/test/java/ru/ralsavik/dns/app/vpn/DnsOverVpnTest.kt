package ru.ralsavik.dns.app.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** DNS-over-VPN через RalsavikVpnUtils: только с Premium-подпиской; запуск и остановка сервиса. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class DnsOverVpnTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    private val upstream = LocalDnsServer("10.1.2.3")
    /**
     * Null until the test builds the service; clear destroys it only when present.
     */
    private var service: ServiceController<AdGuardDnsVpnService>? = null

    @After
    fun clear() {
        service?.destroy()
        upstream.close()
    }

    @Test
    fun dnsOverVpnNeedsPremiumThenStartsAndStopsTheService() {
        upstream.serveApp()
        // сеть хоста: есть интернет, проверена
        TestHost.goOnline()

        assertFalse(RalsavikVpnUtils.startVpn(app))
        assertEquals("Для использования DNS-VPN требуется Premium-подписка", ShadowToast.getTextOfLatestToast())
        // No service start was recorded for the refused call.
        assertNull(shadowOf(app).peekNextStartedService())

        // оплаченная подписка (запись только для теста) и обновление покупок
        TestHost.addSubscription(expiresInMillis = TestHost.DAY)
        HiltEntryPoint.get(app).ruStoreBillingManager().loadPurchases()
        assertTrue(RalsavikVpnUtils.startVpn(app))
        // Robolectric records startService without creating the service, so the test builds it
        // from the recorded intent and delivers start id 1.
        service = Robolectric.buildService(AdGuardDnsVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        waitUntil("DNS VPN запущен") { RalsavikVpnUtils.isVpnRunning() }

        val stopping = CoroutineScope(Dispatchers.IO).async { RalsavikVpnUtils.stopVpn(app) }
        // Waits until stopVpn has posted its command.
        waitUntil("команда остановки") { shadowOf(app).peekNextStartedService() != null }
        val disconnect = shadowOf(app).nextStartedService
        assertEquals(AdGuardDnsVpnService.ACTION_DISCONNECT, disconnect.action)
        // The disconnect goes to the same service as start id 2; only after that can the stopping
        // call finish.
        service!!.withIntent(disconnect).startCommand(0, 2)
        runBlocking { stopping.await() }
        assertFalse(RalsavikVpnUtils.isVpnRunning())
    }
}
