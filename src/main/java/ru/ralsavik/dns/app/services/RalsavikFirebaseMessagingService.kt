/*
 * Receives Firebase Cloud Messaging messages, logs their contents, and turns each one into a
 * one-time NewsCheckerWorker request flagged with fcm_trigger. The request is skipped only when
 * SettingsRepository reports notifications as off. Hilt injects the repository and WorkManager
 * during onCreate, before any message callback runs. The settings read runs on an IO coroutine
 * inside a scope tied to serviceJob, which onDestroy cancels. showDirectNotification builds a
 * high-priority notification on the news_updates channel that opens MainActivity, passing the link
 * as an extra when one is given.
 */
package ru.ralsavik.dns.app.services

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import timber.log.Timber

/**
 * The Hilt plugin generates Hilt_RalsavikFirebaseMessagingService as a subclass of
 * FirebaseMessagingService, and extending it is what injects the lateinit fields below.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class RalsavikFirebaseMessagingService : Hilt_RalsavikFirebaseMessagingService() {

    companion object {
        private const val TAG = "RalsavikFirebaseMsgSvc"
        const val TOPIC_NEWS = "ralsavik_news"
    }

    @Inject
    lateinit var settingsRepository: SettingsRepository

    @Inject
    lateinit var workManager: WorkManager

    /**
     * A SupervisorJob keeps one failed message coroutine from cancelling the others launched in
     * the same scope.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Main is only the default dispatcher here; each launch in onMessageReceived switches to IO
     * for the settings read.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    override fun onCreate() {
        // Hilt's field injection happens inside super.onCreate, so without this call
        // settingsRepository and workManager would stay uninitialized.
        super.onCreate()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is only logged; nothing here stores it or sends it anywhere.
        Log.d(TAG, "New FCM token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.tag(TAG).d("!!! FCM MESSAGE RECEIVED !!!")
        Timber.tag(TAG).d("From: ${remoteMessage.from}")
        Timber.tag(TAG).d("Message ID: ${remoteMessage.messageId}")
        Timber.tag(TAG).d("Sent Time: ${remoteMessage.sentTime}")
        Timber.tag(TAG).d("Data Payload: ${remoteMessage.data}")

        // notification is null for data-only messages, so a title and body are logged only when
        // the message carries them.
        remoteMessage.notification?.let {
            Timber.tag(TAG).d("Notification Title: ${it.title}")
            Timber.tag(TAG).d("Notification Body: ${it.body}")
        }

        Log.d(TAG, "Получено FCM сообщение. From: ${remoteMessage.from}, Data: ${remoteMessage.data}")

        // Проверка настроек и запуск Worker для проверки новостей (также при ошибке чтения настроек)
        serviceScope.launch(Dispatchers.IO) {
            // Only a successful read that returns false skips the worker, and return@launch ends
            // just this coroutine, not the service.
            try {
                val notificationsEnabled = settingsRepository.getNotificationsEnabled()
                if (!notificationsEnabled) {
                    Timber.d("Уведомления отключены в настройках, пропускаем сообщение.")
                    return@launch
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при получении настроек уведомлений: ${e.message}")
            }

            // Запускаем одноразовую работу NewsCheckerWorker для обработки полученного сообщения
            enqueueNewsCheckerWorker()
        }
    }

    // Запуск Worker для проверки новостей
    private fun enqueueNewsCheckerWorker() {
        // Добавляем данные, чтобы указать Worker'у, что он запущен по FCM триггеру
        val inputData = Data.Builder().putBoolean("fcm_trigger", true).build()

        // Each message creates a new request, not a unique one, so several messages in a row queue
        // several separate checker runs.
        val checkWorkRequest = OneTimeWorkRequest.Builder(NewsCheckerWorker::class.java)
            .setInputData(inputData)
            .build()

        workManager.enqueue(checkWorkRequest)
        Timber.d("Запущена задача NewsCheckerWorker для обработки FCM сообщения.")
    }

    // Метод для отображения простого уведомления
    private fun showDirectNotification(title: String?, body: String?, newsLink: String?) {
        // Проверяем разрешение перед показом
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The POST_NOTIFICATIONS runtime permission exists only from Android 13, so older
            // versions skip this check.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Timber.w("Нет разрешения POST_NOTIFICATIONS для показа прямого уведомления.")
                return // Не показываем без разрешения
            }
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Taking the time modulo 100,000,000 makes it fit in an Int: 1234567890123 ms gives ID
        // 67890123. Two calls in the same millisecond get the same ID, and the second notification
        // replaces the first.
        val notificationId = (System.currentTimeMillis() % 100000000).toInt()

        // Создаем Intent для открытия MainActivity
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service, and CLEAR_TASK replaces
            // any existing task with a fresh MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Если есть ссылка, передаем ее для открытия деталей
            if (!newsLink.isNullOrEmpty()) {
                putExtra("open_news_detail", true)
                putExtra("news_link", newsLink)
            }
        }
        // Every direct notification uses request code 0 and the same intent target, so they all
        // share one PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras each time, so
        // earlier notifications open with the latest link.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The channel ID is written out here, and it matches NewsRefreshWorker's
        // DEFAULT_CHANNEL_ID, whose getForegroundInfo creates the channel when it is missing.
        // PRIORITY_HIGH takes effect only before Android 8; after that the channel's importance
        // decides.
        val notification = NotificationCompat.Builder(this, "news_updates")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL) // Используем Notification.DEFAULT_ALL
            .build()

        // A failure to post is logged and swallowed, so the caller carries on.
        try {
            notificationManager.notify(notificationId, notification)
            Timber.d("Прямое уведомление ID $notificationId успешно показано.")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при показе прямого уведомления ID $notificationId")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops any coroutine still waiting on the settings read, so no worker
        // gets enqueued for it.
        serviceJob.cancel()
    }
}
