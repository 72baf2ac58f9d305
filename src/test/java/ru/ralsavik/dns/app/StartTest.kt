/*
 * Checks that launching the app under Robolectric runs its startup steps and brings up the main
 * screen. It first reads the process-wide results of the application's onCreate: the worker
 * factory, the news notification channel, the unique periodic news check and billing
 * initialisation. It then starts MainActivity with a launcher intent through the TestHost rule and
 * inspects the Compose semantics tree through ScreenNodes. The rule resets shared state around the
 * test, so the assertions see only what this application instance created.
 */
package ru.ralsavik.dns.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Запуск приложения: шаги RalsavikApplication.onCreate и главный экран MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The rule closes the activities it started and resets settings, the Compose dispatcher and
     * WorkManager, so MainActivity must be started through it.
     */
    @get:Rule
    val host = TestHost()

    @Test
    fun applicationStartsAndMainScreenShows() {
        // Robolectric has already created the application and run onCreate before the test body,
        // so the checks below read results rather than trigger them.
        val app = RuntimeEnvironment.getApplication() as RalsavikApplication

        // WorkManager с фабрикой воркеров Hilt
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        assertTrue(workManager.configuration.workerFactory is HiltWorkerFactory)
        // канал уведомлений о новостях
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel(RalsavikApplication.NEWS_UPDATES_CHANNEL_ID))
        // периодическая проверка новостей
        val newsCheck = workManager.getWorkInfosForUniqueWork("news_check_work").get()
        // single() also fails when several works share the unique name, so this asserts exactly
        // one enqueued periodic check.
        assertEquals(WorkInfo.State.ENQUEUED, newsCheck.single().state)
        // биллинг инициализирован
        assertTrue(HiltEntryPoint.get(app).ruStoreBillingManager().isInitialized.value)

        val launcher = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        // startMainActivity drives the activity to resumed and settles frames before returning, so
        // the texts read next are rendered ones.
        val activity = host.startMainActivity(launcher)

        val texts = ScreenNodes.texts(activity)
        // нижняя панель и кнопка меню
        listOf("Главная", "Заметки", "Настройки", "Меню").forEach {
            // The message lists every text found, so a failure shows what was on screen instead.
            assertTrue("$it нет на экране: $texts", it in texts)
        }
        // в меню выбрана стартовая категория
        val selected = ScreenNodes.selectedTexts(activity)
        assertTrue("выбрано: $selected", "Новое на сайте" in selected)
        // содержимое вкладки начинается под верхней панелью, а не под ней
        val nodes = ScreenNodes.nodes(activity)
        // The in check is an exact match against the node's content-description list, and first
        // throws if no node carries "Меню".
        val menu = nodes.first { "Меню" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        val search = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Поиск новостей" } }
        // Window y grows downward, so a search top at or below the menu's bottom means the search
        // field lies wholly under the top bar.
        assertTrue("поиск ${search.boundsInWindow}, меню ${menu.boundsInWindow}", search.boundsInWindow.top >= menu.boundsInWindow.bottom)
    }
}
