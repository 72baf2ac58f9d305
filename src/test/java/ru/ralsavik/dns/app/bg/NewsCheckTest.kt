/*
 * Tests the background news check end to end: scheduling of the periodic work, NewsCheckerWorker
 * runs against FeedHost's feed, the rows stored in the app database, the posted notifications and
 * the intent they open. Class hooks put FeedHost's certificate into the JVM trust store before any
 * application exists, and restore the properties at the end. Each test routes the app's HTTP
 * through FeedHost, grants the notification permission and enables notifications in settings.
 * Tests set FeedHost.feed, declare the network online so WorkManager lifts the CONNECTED
 * constraint, and wait until every one-time check finishes. Results are read from WorkManager's
 * database, a read-only connection to the app database and Robolectric's notification shadow.
 */
package ru.ralsavik.dns.app.bg

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.RalsavikApplication
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.goOnline
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.bg.FeedHost.item
import ru.ralsavik.dns.app.bg.FeedHost.rss
import ru.ralsavik.dns.app.services.NewsCheckerWorker
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel

/** Фоновая проверка новостей: расписание, воркер, уведомление, переход из уведомления. */
@RunWith(RobolectricTestRunner::class)
class NewsCheckTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startFeedHost() = FeedHost.trust()

        /**
         * Shuts down the shared server and restores the saved trust-store properties once the
         * whole class is done.
         */
        @JvmStatic
        @AfterClass
        fun stopFeedHost() = FeedHost.stop()
    }

    @get:Rule
    val host = TestHost()

    private lateinit var app: RalsavikApplication
    private lateinit var workManager: WorkManagerImpl

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as RalsavikApplication
        workManager = WorkManager.getInstance(app) as WorkManagerImpl
        // The server starts only on the first call. The proxy properties set here are restored by
        // the rule after each test.
        FeedHost.serve(host)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every test starts with notifications enabled. One test turns them off again.
        runBlocking { app.settingsRepository.setNotificationsEnabled(true) }
    }

    /**
     * Checks the whole schedule cycle. The application schedules every 30 minutes at start.
     * Switching notifications off in settings removes the unique work, and switching them back on
     * schedules every 15 minutes. A boot broadcast restores 30 minutes. Settings changes reach
     * WorkManager on background threads, so each state is awaited rather than asserted at once.
     */
    @Test
    fun periodicCheckIsScheduledByAppSettingsAndBoot() {
        // приложение при старте: каждые 30 минут
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodicCheck()!!.intervalDuration)

        val activity = host.launch(MainActivity::class.java).setup().get()
        val settings = ViewModelProvider(activity)[SettingsViewModel::class.java]
        settings.setNotificationsEnabled(false)
        waitUntil("проверка снята") { periodicCheck() == null }
        settings.setNotificationsEnabled(true)
        waitUntil("проверка каждые 15 минут") { periodicCheck()?.intervalDuration == TimeUnit.MINUTES.toMillis(15) }

        // The boot broadcast must replace the 15-minute schedule, not add a second work:
        // periodicCheck returns null if more than one is enqueued.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("проверка каждые 30 минут") { periodicCheck()?.intervalDuration == TimeUnit.MINUTES.toMillis(30) }
        assertEquals(NewsCheckerWorker::class.java.name, periodicCheck()!!.workerClassName)
    }

    @Test
    fun checkStoresNewItemsAndPostsOneNotification() {
        // On the first check all three items are new.
        FeedHost.feed = rss(item(1), item(2), item(3))
        goOnline(notifyCallbacks = true)
        FeedHost.awaitOneTimeChecks(workManager)

        // Rows are sorted by item number. The stored category is expected to be the feed's URL.
        assertEquals((1..3).map { item(it).link to FeedHost.feedUrl }, storedNews())
        // Several new items give one summary notification: a count in the title and one text line
        // per title, in feed order.
        val several = newsNotifications().single()
        assertEquals("Новые новости (3)", several.extras.getString(Notification.EXTRA_TITLE))
        assertArrayEquals((1..3).map { item(it).title }.toTypedArray(),
            several.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.toTypedArray())

        // Item 4 is placed before the known items, so it is the only new one. The second check
        // must then post a single-item notification with its description as big text.
        FeedHost.feed = rss(item(4), item(1), item(2), item(3))
        app.newsUpdateWorker.runOneTimeNewsCheck()
        FeedHost.awaitOneTimeChecks(workManager)

        assertEquals(4, storedNews().size)
        // Subtracting the first notification by equality leaves only the one posted by the second
        // check.
        val one = (newsNotifications() - several).single()
        assertEquals(item(4).title, one.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(item(4).description, one.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    /**
     * With the permission denied, starting MainActivity must enqueue no check and only request
     * POST_NOTIFICATIONS. After the grant is reported, exactly one one-time check must be added,
     * and it must require a connected network.
     */
    @Test
    fun mainActivityQueuesOneTimeCheckOnceNotificationsAreAllowed() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val atStart = oneTimeChecks()
        val activity = host.launch(MainActivity::class.java).setup().get()
        assertEquals(atStart, oneTimeChecks())

        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric does not deliver a permission result by itself, so the test calls the
        // callback with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The set difference leaves the ids added after the grant, and single() demands exactly
        // one.
        val added = workSpec((oneTimeChecks() - atStart.toSet()).single())
        assertEquals(NewsCheckerWorker::class.java.name, added.workerClassName)
        assertEquals(NetworkType.CONNECTED, added.constraints.requiredNetworkType)
    }

    @Test
    fun notificationTapOpensTheItemDetail() {
        FeedHost.feed = rss(item(7))
        goOnline(notifyCallbacks = true)
        FeedHost.awaitOneTimeChecks(workManager)

        // savedIntent is the intent the notification's PendingIntent would start: MainActivity
        // with the item link under news_link.
        val tap = shadowOf(newsNotifications().single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(item(7).link, tap.getStringExtra("news_link"))
        val activity = host.launch(MainActivity::class.java, tap).setup().get()
        // Launching with that intent must show the item, so the test waits until its title
        // appears.
        ScreenNodes.waitFor(activity, item(7).title)
    }

    /**
     * Only the first ten feed items are considered. Item 1 is already stored, so items 2 to 10
     * give 9 new ones, and items 11 and 12 are neither stored nor counted.
     */
    @Test
    fun onlyUnseenItemsAmongTheFirstTenAreNew() {
        FeedHost.feed = rss(item(1))
        goOnline(notifyCallbacks = true)
        FeedHost.awaitOneTimeChecks(workManager)

        FeedHost.feed = rss(*(1..12).map { item(it) }.toTypedArray())
        app.newsUpdateWorker.runOneTimeNewsCheck()
        FeedHost.awaitOneTimeChecks(workManager)

        // 1 уже в базе, 11 и 12 — за первыми десятью
        assertEquals((1..10).map { item(it).link }, storedNews().map { it.first })
        // Notifications are sorted by when, so last() is the one from the second check.
        assertEquals("Новые новости (9)", newsNotifications().last().extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * A check that finds nothing new does not post again within a day. Moving the last-shown
     * timestamp 25 hours back makes the next check repost the latest item.
     */
    @Test
    fun latestIsReannouncedAtMostOnceADay() {
        FeedHost.feed = rss(item(5))
        goOnline(notifyCallbacks = true)
        FeedHost.awaitOneTimeChecks(workManager)
        assertEquals(1, newsNotifications().size)

        // ничего нового, сутки не прошли
        app.newsUpdateWorker.runOneTimeNewsCheck()
        FeedHost.awaitOneTimeChecks(workManager)
        assertEquals(1, newsNotifications().size)

        // commit() writes synchronously, so the worker reads the older timestamp.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putLong("last_shown_news_timestamp_v3", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit()
        app.newsUpdateWorker.runOneTimeNewsCheck()
        FeedHost.awaitOneTimeChecks(workManager)
        assertEquals(2, newsNotifications().size)
        assertEquals(item(5).title, newsNotifications().last().extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * With notifications off, the checks still end SUCCEEDED but send no request to FeedHost,
     * store nothing and post nothing.
     */
    @Test
    fun notificationsOffInSettingsSkipTheCheck() {
        runBlocking { app.settingsRepository.setNotificationsEnabled(false) }
        FeedHost.feed = rss(item(9))
        val requests = FeedHost.requests
        goOnline(notifyCallbacks = true)

        val checks = FeedHost.awaitOneTimeChecks(workManager)
        // isNotEmpty keeps all() from passing on an empty list.
        assertTrue(checks.isNotEmpty() && checks.all { it.state == WorkInfo.State.SUCCEEDED })
        assertEquals(requests, FeedHost.requests)
        assertEquals(emptyList<Pair<String, String>>(), storedNews())
        assertEquals(emptyList<Notification>(), newsNotifications())
    }

    /**
     * Without the permission, two checks post nothing and open the app's notification settings
     * once. The second nextStartedActivity must be null.
     */
    @Test
    fun withoutPermissionNothingIsPostedAndSettingsOpenOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FeedHost.feed = rss(item(8))
        goOnline(notifyCallbacks = true)
        FeedHost.awaitOneTimeChecks(workManager)
        app.newsUpdateWorker.runOneTimeNewsCheck()
        FeedHost.awaitOneTimeChecks(workManager)

        assertEquals(emptyList<Notification>(), newsNotifications())
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * Null when nothing under the unique name is enqueued, for example after cancellation.
     * singleOrNull also gives null if several are enqueued.
     */
    private fun periodicCheck(): WorkSpec? =
        workManager.getWorkInfosForUniqueWork("news_check_work").get()
            .singleOrNull { it.state == WorkInfo.State.ENQUEUED }
            ?.let { workSpec(it.id) }

    /** Запрос в базе WorkManager (Room не даёт читать её с главного потока). */
    private fun workSpec(id: UUID): WorkSpec =
        CompletableFuture.supplyAsync { workManager.workDatabase.workSpecDao().getWorkSpec(id.toString())!! }.get()

    /**
     * Ids of every one-time check under the tag, finished ones included.
     */
    private fun oneTimeChecks(): List<UUID> = workManager.getWorkInfosByTag("news_check_once").get().map { it.id }

    /**
     * Only the worker's channel counts, sorted by when so that last() is the newest.
     */
    private fun newsNotifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == NewsCheckerWorker.CHANNEL_ID }
            .sortedBy { it.`when` }

    /** Ссылки и категории новостей в базе приложения, по номеру новости. */
    private fun storedNews(): List<Pair<String, String>> =
        query("SELECT link, category FROM news") { getString(0) to getString(1) }
            .sortedBy { it.first.substringAfterLast('/').substringBefore('.').toInt() }

    /** Чтение базы приложения (Room) отдельным соединением; базы ещё нет — строк нет. */
    private fun <T> query(sql: String, row: Cursor.() -> T): List<T> {
        // If the file does not exist yet, the app has not created its database, and no rows are
        // returned.
        val file = app.getDatabasePath("ralsavik_database")
        if (!file.exists()) return emptyList()
        // use closes both the database and the cursor. The sequence ends when moveToNext returns
        // false.
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.row() else null }.toList() }
        }
    }
}
