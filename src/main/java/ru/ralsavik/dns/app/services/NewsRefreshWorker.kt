/*
 * Defines a coroutine WorkManager worker whose doWork reports success at once, along with the
 * notification code it can use. getForegroundInfo creates the news_updates channel if it is
 * missing, then builds an ongoing notification that lets WorkManager run the work in the
 * foreground. showNotifications posts notifications for new items on that same channel, and each
 * one opens MainActivity with the item's link and title as extras. Both paths share
 * DEFAULT_CHANNEL_ID, and on Android 8 and later, notifications posted to a channel that does not
 * exist yet are not shown.
 */
package ru.ralsavik.dns.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlin.random.Random
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem

class NewsRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val DEFAULT_CHANNEL_ID = "news_updates"
        private const val FOREGROUND_NOTIFICATION_ID = 1000
        /**
         * Caps how many items one call posts: with five new items, only the first three get a
         * notification.
         */
        private const val MAX_NOTIFICATIONS = 3
    }

    /**
     * Returning Result.success() marks the request as finished, so WorkManager does not retry it.
     */
    override suspend fun doWork(): Result {
        // Пока что просто возвращаем успех
        return Result.success()
    }

    /**
     * Goes through the items in list order, stopping after MAX_NOTIFICATIONS of them; an empty
     * list posts nothing.
     */
    private fun showNotifications(newItems: List<NewsItem>) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Показываем максимум MAX_NOTIFICATIONS уведомлений
        newItems.take(MAX_NOTIFICATIONS).forEachIndexed { _, newsItem ->
            val notificationId = Random.nextInt(1000, 10000)

            // Intent для открытия статьи или деталей
            val intent = Intent(applicationContext, MainActivity::class.java).apply {
                // These keys are the same ones the FCM service's direct notification sets, so
                // MainActivity gets the same open_news_detail and news_link extras from either
                // path.
                putExtra("open_news_detail", true)
                putExtra("news_link", newsItem.link)
                putExtra("news_title", newsItem.title)
            }

            // The random notification ID is also the request code. That keeps each item's
            // PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite an earlier item's
            // extras; two items that draw the same number would share one.
            val pendingIntent = TaskStackBuilder.create(applicationContext).run {
                addNextIntentWithParentStack(intent)
                getPendingIntent(
                    notificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // The description is cut to 100 characters, and "..." is added only when text was
            // removed: 150 characters show as 100 plus "...", while exactly 100 show unchanged.
            val notification = NotificationCompat.Builder(applicationContext, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification) // Используем наш ic_notification
                .setContentTitle(newsItem.title)
                .setContentText(newsItem.description.take(100) + if (newsItem.description.length > 100) "..." else "")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            // Показываем уведомление
            notificationManager.notify(notificationId, notification)
        }
    }

    // Создаем информацию о foreground-сервисе
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Создаем канал для foreground-службы, если его нет
        if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            // The channel is created only when missing, so an existing channel keeps the name and
            // importance it already has.
            val channel = NotificationChannel(
                DEFAULT_CHANNEL_ID,
                applicationContext.getString(R.string.channel_name_news),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // setOngoing stops the user from swiping this notification away while the work runs.
        val notification = NotificationCompat.Builder(applicationContext, DEFAULT_CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.channel_name_news))
            .setContentText(applicationContext.getString(R.string.channel_description_news))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()

        // The fixed ID means repeated calls update one notification rather than stacking new ones.
        return ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification)
    }
}
