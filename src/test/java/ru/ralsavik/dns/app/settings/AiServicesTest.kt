/*
 * Robolectric tests of the "AI-сервисы" and "Список AI" menu screens. Each test starts
 * MainActivity through TestHost after SettingsTestSupport.setUp and opens a menu item by its
 * label. It then drives the screen by clicking and toggling visible texts. The checks cover shown
 * texts, the stored DNS_OVER_VPN_ENABLED setting, the billing manager's Premium state, the started
 * intent and the latest toast. State set on the host before opening, such as a subscription or
 * online mode, shapes what the screen shows.
 */
package ru.ralsavik.dns.app.settings

import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.ScreenNodes.click
import ru.ralsavik.dns.app.ScreenNodes.dialogTexts
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.addSubscription
import ru.ralsavik.dns.app.TestHost.Companion.app
import ru.ralsavik.dns.app.TestHost.Companion.goOnline
import ru.ralsavik.dns.app.TestHost.Companion.stored
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.settings.SettingsTestSupport.assertShown
import ru.ralsavik.dns.app.settings.SettingsTestSupport.toggle
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** Пункты меню «AI-сервисы» и «Список AI»: карточка DNS через VPN, лицензия, Premium, сайты сервисов. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AiServicesTest {

    @get:Rule
    val host = TestHost()

    @Before
    fun setUp() = SettingsTestSupport.setUp(host)

    @After
    fun tearDown() = SettingsTestSupport.tearDown()

    /**
     * Starts MainActivity, clicks the menu item with that text and returns the activity for the
     * test's later clicks and checks.
     */
    private fun open(item: String) = host.startMainActivity().also { click(it, item) }

    @Test
    fun refusedLicenceShowsLicenceScreenOnTheToggleEvenWithPremium() {
        // Adds a subscription and loads purchases before the screen opens, so the billing manager
        // holds it; the licence screen must still appear on the toggle.
        addSubscription()
        HiltEntryPoint.get(app).ruStoreBillingManager().loadPurchases()
        val activity = open("AI-сервисы")

        toggle(activity, "DNS через VPN")
        assertShown(activity, "Для этой функции нужна активная лицензия. Оформите подписку, чтобы её получить.")
        click(activity, "Не сейчас")
        assertShown(activity, "Доступ к AI-сервисам выключен")

        toggle(activity, "DNS через VPN")
        // кнопка покупки закрывает экран лицензии и начинает оплату (здесь без сети)
        click(activity, "Приобрести подписку")
        assertShown(activity, "Доступ к AI-сервисам выключен", "Нет подключения к Интернету")
        // Null means the toggle never wrote the setting: neither "Не сейчас" nor starting a
        // purchase turns DNS over VPN on.
        assertEquals(null, stored(SettingsRepository.DNS_OVER_VPN_ENABLED))
    }

    @Test
    fun aiServicesCardOffersPremiumAndFollowsTheVpnState() {
        // Online, the Premium dialog reaches payment, and the expected error names product
        // monthly-dns-20-25 and the unavailable payment service.
        goOnline()
        val activity = open("AI-сервисы")
        assertShown(activity, "Доступ к AI-сервисам", "DNS через VPN", "Доступ к AI-сервисам выключен", "Как это работает")

        click(activity, "Получить Premium-доступ")
        assertTrue(dialogTexts().toString(), "Premium-подписка" in dialogTexts())
        click(activity, "Активировать Premium")
        assertShown(activity, "Оплата продукта monthly-dns-20-25 не завершена: платёжный сервис недоступен")
        assertFalse(HiltEntryPoint.get(app).ruStoreBillingManager().hasPremiumSubscription())

        // раз в 2 с карточка сверяется с настоящим состоянием VPN
        click(activity, "Не сейчас")
        // Sets the static running flag instead of starting the VPN service; waitFor polls until
        // the card's periodic check shows the enabled text.
        AdGuardDnsVpnService.isRunningStatic = true
        ScreenNodes.waitFor(activity, "Доступ к AI-сервисам включён")
    }

    @Test
    fun aiListTabsOpenTheServiceSiteInACustomTab() {
        val activity = open("Список AI")
        assertShown(activity, "ChatGPT", "Claude", "Grok", "YandexGPT")

        click(activity, "Claude")
        assertShown(activity, "Ассистент Anthropic для работы с текстом, анализом и кодом.")
        click(activity, "Открыть")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://claude.ai", opened.dataString)
        // EXTRA_SESSION shows the link was opened through a Custom Tabs intent.
        assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // ни вкладки, ни браузера: пользователь видит сообщение
        shadowOf(app).checkActivities(true)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, and the screen shows the toast checked next.
        click(activity, "Открыть")
        assertEquals("Не удалось открыть URL: https://claude.ai", ShadowToast.getTextOfLatestToast())
    }
}
