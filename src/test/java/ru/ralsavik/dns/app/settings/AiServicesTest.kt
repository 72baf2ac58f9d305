package ru.ralsavik.dns.app.settings

import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.settings.SettingsTestSupport.addSubscription
import ru.ralsavik.dns.app.settings.SettingsTestSupport.app
import ru.ralsavik.dns.app.settings.SettingsTestSupport.assertShown
import ru.ralsavik.dns.app.settings.SettingsTestSupport.click
import ru.ralsavik.dns.app.settings.SettingsTestSupport.clickInDialog
import ru.ralsavik.dns.app.settings.SettingsTestSupport.connectNetwork
import ru.ralsavik.dns.app.settings.SettingsTestSupport.dialogTexts
import ru.ralsavik.dns.app.settings.SettingsTestSupport.screenTexts
import ru.ralsavik.dns.app.settings.SettingsTestSupport.startMainActivity
import ru.ralsavik.dns.app.settings.SettingsTestSupport.stored
import ru.ralsavik.dns.app.settings.SettingsTestSupport.toggle
import ru.ralsavik.dns.app.settings.SettingsTestSupport.waitFor
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** Пункты меню «AI-сервисы» и «Список AI»: карточка DNS через VPN, лицензия, Premium, сайты сервисов. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AiServicesTest {

    @Before
    fun setUp() = SettingsTestSupport.setUp()

    @After
    fun tearDown() = SettingsTestSupport.tearDown()

    private fun open(item: String) = startMainActivity().also { click(it, item) }

    @Test
    fun refusedLicenceShowsLicenceScreenOnTheToggleEvenWithPremium() {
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
        assertEquals(null, stored(SettingsRepository.DNS_OVER_VPN_ENABLED))
    }

    @Test
    fun aiServicesCardOffersPremiumAndFollowsTheVpnState() {
        connectNetwork()
        val activity = open("AI-сервисы")
        assertShown(activity, "Доступ к AI-сервисам", "DNS через VPN", "Доступ к AI-сервисам выключен", "Как это работает")

        click(activity, "Получить Premium-доступ")
        assertTrue(dialogTexts().toString(), "Premium-подписка" in dialogTexts())
        clickInDialog("Активировать Premium")
        assertShown(activity, "Оплата продукта monthly-dns-20-25 не завершена: платёжный сервис недоступен")
        assertFalse(HiltEntryPoint.get(app).ruStoreBillingManager().hasPremiumSubscription())

        // раз в 2 с карточка сверяется с настоящим состоянием VPN
        clickInDialog("Не сейчас")
        AdGuardDnsVpnService.isRunningStatic = true
        waitFor("карточка видит запущенный VPN") { "Доступ к AI-сервисам включён" in screenTexts(activity) }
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
        assertTrue(opened.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // ни вкладки, ни браузера: пользователь видит сообщение
        shadowOf(app).checkActivities(true)
        click(activity, "Открыть")
        assertEquals("Не удалось открыть URL: https://claude.ai", ShadowToast.getTextOfLatestToast())
    }
}
