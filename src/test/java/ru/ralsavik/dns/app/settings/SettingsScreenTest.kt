/*
 * Drives the Settings tab of MainActivity under Robolectric with native graphics and a fixed
 * screen size. For each choice it checks the value written to DataStore through stored(...), the
 * visible effect, and the state read back at the next start. The visible effect is a rendered
 * pixel or the size of a text node. Taps go through ScreenNodes.click and
 * SettingsTestSupport.toggle, which find Compose semantics nodes by exact label text, so the tests
 * depend on the Russian labels as written. Background work is checked through the unique work
 * "news_check_work", VPN consent and service starts through Robolectric shadows, and network
 * access through the local 404 server from SettingsTestSupport.setUp.
 */
package ru.ralsavik.dns.app.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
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
import org.robolectric.shadows.ShadowVpnService
import ru.ralsavik.dns.app.HiltEntryPoint
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.ScreenNodes.click
import ru.ralsavik.dns.app.ScreenNodes.dialogTexts
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.addSubscription
import ru.ralsavik.dns.app.TestHost.Companion.app
import ru.ralsavik.dns.app.TestHost.Companion.goOnline
import ru.ralsavik.dns.app.TestHost.Companion.stored
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.settings.SettingsTestSupport.textNode
import ru.ralsavik.dns.app.settings.SettingsTestSupport.toggle
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService

/** Вкладка «Настройки» от запуска приложения: выбор хранится в DataStore и действует. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsScreenTest {

    @get:Rule
    val host = TestHost()

    @Before
    fun setUp() = SettingsTestSupport.setUp(host)

    @After
    fun tearDown() = SettingsTestSupport.tearDown()

    /**
     * Starts a new MainActivity and taps the "Настройки" tab; the activity is returned for further
     * taps.
     */
    private fun openSettings(): Activity = host.startMainActivity().also { click(it, "Настройки") }

    /**
     * Draws the whole decor view into an ARGB bitmap. This needs NATIVE graphics mode for real
     * pixels, and the view must already be laid out, since createBitmap throws on a zero width or
     * height.
     */
    private fun backgroundPixel(activity: Activity): Int {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // правое поле колонки настроек: там только фон темы
        return bitmap.getPixel(root.width - 4, root.height / 2)
    }

    /**
     * Counts only ENQUEUED entries, so a cancelled entry still kept under the unique name does not
     * make this true.
     */
    private fun newsCheckEnqueued(): Boolean = WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("news_check_work").get().any { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun settingsChoicesAreStoredAppliedAndReadBackAtNextStart() {
        val activity = openSettings()

        // тема и динамические цвета: окно приложения перекрашивается
        toggle(activity, "Динамические цвета")
        click(activity, "Тёмная тема")
        // A single toggle stored false, so the dynamic colours switch was on before it.
        assertEquals(false, stored(SettingsRepository.DYNAMIC_COLORS))
        assertEquals(SettingsRepository.DarkMode.DARK.value, stored(SettingsRepository.DARK_THEME))
        // вторая запись changeTheme начинается после первой, в своём шаге главного потока
        waitUntil("тема сохранена") { stored(SettingsRepository.THEME) == "dark" }
        // Compares one pixel with a fixed opaque colour; waitUntil covers the recomposition with
        // the new theme that follows the store write.
        waitUntil("тёмный фон") { backgroundPixel(activity) == 0xFF121212.toInt() }

        // масштаб текста: тексты приложения крупнеют
        val normalHeight = textNode(activity, "Оформление").size.height
        click(activity, "Масштаб текста")
        click(activity, "Очень большой")
        assertEquals("extra_large", stored(SettingsRepository.TEXT_SIZE))
        waitUntil("крупный текст") { textNode(activity, "Оформление").size.height > normalHeight * 1.3 }

        // шрифт: тексты приложения набираются выбранным шрифтом
        val defaultWidth = textNode(activity, "Premium").size.width
        click(activity, "Шрифт")
        click(activity, "Моноширинный")
        assertEquals("monospace", stored(SettingsRepository.FONT_TYPE))
        waitUntil("моноширинный текст") { textNode(activity, "Premium").size.width != defaultWidth }

        // уведомления: выключение снимает проверку новостей, включение ставит её снова
        assertTrue(newsCheckEnqueued())
        toggle(activity, "Уведомления о новостях")
        assertEquals(false, stored(SettingsRepository.NOTIFICATIONS_ENABLED))
        // Cancelling unique work completes asynchronously, so the state is polled.
        waitUntil("проверка новостей снята") { !newsCheckEnqueued() }
        toggle(activity, "Уведомления о новостях")
        assertEquals(true, stored(SettingsRepository.NOTIFICATIONS_ENABLED))
        waitUntil("проверка новостей поставлена") { newsCheckEnqueued() }

        toggle(activity, "Только важные новости")
        // The key is built here by its name, not taken from a SettingsRepository constant.
        assertEquals(true, stored(booleanPreferencesKey("notify_important_only")))

        click(activity, "Очистить кэш новостей")
        // The toast text must match exactly.
        waitUntil("сообщение об очистке") { ShadowToast.getTextOfLatestToast() == "Кэш новостей очищен" }

        // следующий запуск читает всё сохранённое и сразу применяет
        val next = host.startMainActivity()
        // The ViewModel is scoped to the new activity, so its state comes from loading at this
        // start.
        val settings = ViewModelProvider(next)[SettingsViewModel::class.java]
        waitUntil("сохранённые настройки при запуске") {
            with(settings.uiState.value) {
                // Comparing two lists checks all seven fields in one condition, so waitUntil
                // retries until every value has loaded. Notifications are true after two toggles,
                // and important-only is true after one.
                listOf(darkMode, theme, dynamicColors, textSize, fontType, notificationsEnabled, notifyImportantOnly) ==
                    listOf(SettingsRepository.DarkMode.DARK.value, "dark", false, "extra_large", "monospace", true, true)
            }
        }
        waitUntil("тёмный фон при запуске") { backgroundPixel(next) == 0xFF121212.toInt() }
    }

    @Test
    fun defaultCategoryIsTheOneTheNewsListOpensWith() {
        val activity = openSettings()
        click(activity, "Категория по умолчанию")
        click(activity, "Linux")
        // The category is stored as the chip's label text.
        assertEquals("Linux", stored(SettingsRepository.DEFAULT_CATEGORY))

        // A fresh start must open the news list with the stored category already selected.
        val selected = ScreenNodes.selectedTexts(host.startMainActivity())
        assertTrue("выбрано: $selected", "Linux" in selected)
    }

    @Test
    fun dnsOverVpnSwitchNeedsPremiumThenAsksConsentAndStartsVpn() {
        // Without an online network the consent and start path below cannot proceed.
        goOnline()
        val activity = openSettings()

        toggle(activity, "DNS через VPN")
        assertTrue(dialogTexts().toString(), "Требуется Premium-подписка" in dialogTexts())
        // null means the key was never written, which differs from false.
        assertEquals(null, stored(SettingsRepository.DNS_OVER_VPN_ENABLED))
        click(activity, "Закрыть")

        // подписку оплатил тест: переключатель спрашивает согласие на VPN и запускает его
        addSubscription()
        // loadPurchases makes the manager see the added subscription before the switch is tapped
        // again.
        HiltEntryPoint.get(app).ruStoreBillingManager().loadPurchases()
        val consent = Intent("test.VPN_CONSENT")
        // VpnService.prepare now returns this intent, so the app has to launch it for consent; its
        // custom action lets the test find it.
        ShadowVpnService.setPrepareResult(consent)
        // count() drains the queue of started services, discarding earlier starts, so the final
        // check sees only what the toggle starts.
        generateSequence { shadowOf(app).nextStartedService }.count()
        toggle(activity, "DNS через VPN")
        var request: Intent? = null
        waitUntil("запрос согласия на VPN") {
            // Each poll drains activities started for result until one with the consent action
            // appears; non-matching ones are discarded.
            request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .map { it.intent }.firstOrNull { it.action == consent.action }
            request != null
        }
        // Delivering RESULT_OK to the activity acts as the user granting consent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        ScreenNodes.settle(500)

        assertEquals(true, stored(SettingsRepository.DNS_OVER_VPN_ENABLED))
        ScreenNodes.settle(500)
        // toList drains every service started since the earlier drain; one must target
        // AdGuardDnsVpnService with the CONNECT action.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.toString(), started.any {
            it.component?.className == AdGuardDnsVpnService::class.java.name && it.action == "ru.ralsavik.dns.app.vpn.CONNECT"
        })
    }

    @Test
    fun buyingPremiumWithTheStandInFailsVisiblyAndPremiumStaysOff() {
        val activity = openSettings()

        // Still offline here, so the purchase fails first with the no-connection toast.
        click(activity, "Оформить Premium")
        waitUntil("сообщение без сети") {
            ShadowToast.getTextOfLatestToast() == "Ошибка при попытке покупки: Нет подключения к Интернету"
        }

        goOnline()
        click(activity, "Оформить Premium")
        // Only the end of the toast is matched, so any prefix passes.
        waitUntil("отказ платёжного сервиса") {
            ShadowToast.getTextOfLatestToast()?.contains("не завершена: платёжный сервис недоступен") == true
        }
        // After the failure, three checks: the manager has no Premium, PREMIUM_STATUS was never
        // written, and the purchase button is still shown.
        assertFalse(HiltEntryPoint.get(app).ruStoreBillingManager().hasPremiumSubscription())
        assertEquals(null, stored(SettingsRepository.PREMIUM_STATUS))
        assertTrue(ScreenNodes.nodes(activity).any {
            it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "Оформить Premium" }
        })
    }
}
