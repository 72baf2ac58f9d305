/*
 * Builds the push messaging service under Robolectric and feeds it raw data-message intents, the
 * way the system delivers them. It then counts, through WorkManager's own work database, how many
 * queued news-check jobs carry the FCM trigger flag. The first push arrives with notifications on.
 * Notifications are then switched off in the settings repository and a second push is sent. The
 * flagged-job count must stay at one.
 */
package ru.ralsavik.dns.app.bg

import android.content.Intent
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.app
import ru.ralsavik.dns.app.services.NewsCheckerWorker
import ru.ralsavik.dns.app.services.RalsavikFirebaseMessagingService

/** Push-сообщение FCM запускает проверку новостей, если уведомления включены. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    @get:Rule
    val host = TestHost()

    @Test
    fun pushQueuesNewsCheckOnlyWithNotificationsOn() {
        // create() takes the service through onCreate before any intent is handled.
        val service = Robolectric.buildService(RalsavikFirebaseMessagingService::class.java).create().get()

        service.handleIntent(push("m1"))
        // Polls rather than asserts, because the work is enqueued asynchronously after
        // handleIntent returns.
        TestHost.waitUntil("проверка поставлена") { fcmChecks().size >= 1 }

        runBlocking { app.settingsRepository.setNotificationsEnabled(false) }
        service.handleIntent(push("m2"))
        // With notifications off there may be nothing to wait for, so a fixed pause gives any
        // wrongly enqueued job time to show up before counting.
        Thread.sleep(500)
        assertEquals(1, fcmChecks().size)
    }

    /** Сообщение с данными так, как его доставляет система (GCM RECEIVE). */
    private fun push(id: String) = Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("from", "/topics/${RalsavikFirebaseMessagingService.TOPIC_NEWS}")
        .putExtra("google.message_id", id)
        .putExtra("news", "updated")

    /** Проверки новостей, поставленные с пометкой fcm_trigger. */
    private fun fcmChecks(): List<String> {
        // The cast exposes workDatabase, whose stored work specs keep each job's input Data, which
        // the public WorkInfo does not carry.
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        val ids = workManager.getWorkInfosByTag(NewsCheckerWorker::class.java.name).get().map { it.id.toString() }
        // The DAO reads run on a pool thread through supplyAsync, and get() blocks the test until
        // the filtered ids are ready.
        return CompletableFuture.supplyAsync {
            ids.filter { workManager.workDatabase.workSpecDao().getWorkSpec(it)!!.input.getBoolean(NewsCheckerWorker.KEY_FCM_TRIGGER, false) }
        }.get()
    }
}
