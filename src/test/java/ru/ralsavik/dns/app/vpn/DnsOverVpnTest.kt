package ru.ralsavik.dns.app.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService
import ru.rustore.sdk.pay.PurchaseStore
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

/** DNS-over-VPN через RalsavikVpnUtils: только с Premium-подпиской; запуск и остановка сервиса. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowHostVpnService::class])
class DnsOverVpnTest {

    private val app = RuntimeEnvironment.getApplication()
    private val upstream = LocalDnsServer("10.1.2.3")
    private var service: ServiceController<AdGuardDnsVpnService>? = null

    @After
    fun clear() {
        service?.destroy()
        PurchaseStore.clear()
        upstream.close()
        System.clearProperty("ru.ralsavik.dns.app.dns_server")
        System.clearProperty("ru.ralsavik.dns.app.dns_port")
    }

    @Test
    fun dnsOverVpnNeedsPremiumThenStartsAndStopsTheService() {
        System.setProperty("ru.ralsavik.dns.app.dns_server", "127.0.0.1")
        System.setProperty("ru.ralsavik.dns.app.dns_port", upstream.port.toString())
        // сеть хоста: есть интернет, проверена
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        assertFalse(RalsavikVpnUtils.startVpn(app))
        assertEquals("Для использования DNS-VPN требуется Premium-подписка", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())

        // оплаченная подписка (запись только для теста) и обновление покупок
        PurchaseStore.add(
            SubscriptionPurchase(
                PurchaseId("test-subscription"),
                ProductId(RuStoreBillingManager.PREMIUM_PRODUCT_ID),
                SubscriptionPurchaseStatus.ACTIVE,
                Date(System.currentTimeMillis() + 86_400_000L)
            )
        )
        HiltEntryPoint.get(app).ruStoreBillingManager().loadPurchases()
        assertTrue(RalsavikVpnUtils.startVpn(app))
        service = Robolectric.buildService(AdGuardDnsVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        awaitMain("DNS VPN запущен") { RalsavikVpnUtils.isVpnRunning() }

        val stopping = CoroutineScope(Dispatchers.IO).async { RalsavikVpnUtils.stopVpn(app) }
        awaitMain("команда остановки") { shadowOf(app).peekNextStartedService() != null }
        val disconnect = shadowOf(app).nextStartedService
        assertEquals(AdGuardDnsVpnService.ACTION_DISCONNECT, disconnect.action)
        service!!.withIntent(disconnect).startCommand(0, 2)
        runBlocking { stopping.await() }
        assertFalse(RalsavikVpnUtils.isVpnRunning())
    }
}
