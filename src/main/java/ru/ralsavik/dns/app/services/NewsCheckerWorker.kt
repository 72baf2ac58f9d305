/*
 * Runs as a background WorkManager job, built by Hilt, that polls the main RSS feed, stores items
 * not yet in the local news database and posts a notification about them. doWork checks the
 * POST_NOTIFICATIONS grant and the user's notification setting, fetches at most ten items, drops
 * links the repository already holds, inserts the rest with the feed URL as category and passes
 * them to showNotification. When nothing is new, it re-announces the newest feed item at most once
 * every 24 hours, using a timestamp kept in the default SharedPreferences that showNotification
 * writes only after a successful notify. showNotification also makes sure the high-importance
 * channel exists and records the latest item in the same preferences. getForegroundInfo supplies
 * an ongoing notification on the same channel for when WorkManager asks for one.
 */
package ru.ralsavik.dns.app.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.work.HiltWorker
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.network.RssParser
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.domain.repository.NewsRepository

import timber.log.Timber

@HiltWorker
class NewsCheckerWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted params: WorkerParameters,
    private val newsRepository: NewsRepository,
    private val settingsRepository: SettingsRepository,
    private val okHttpClient: OkHttpClient
) : CoroutineWorker(appContext, params) {

    /**
     * Default app-wide preferences file. It holds the last-shown timestamp read by doWork and the
     * latest_news_* keys written by showNotification.
     */
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

    companion object {
        private const val TAG = "NewsCheckerWorker"
        // Holds epoch milliseconds of the last successful notify. A missing value reads as 0,
        // which counts as "never shown" and triggers a re-announcement on the next run that finds
        // nothing new.
        private const val PREF_LAST_SHOWN_TIMESTAMP = "last_shown_news_timestamp_v3"
        // Public channel id shared by showNotification and getForegroundInfo, so both post to one
        // channel.
        const val CHANNEL_ID = "news_updates"
        const val CHANNEL_IMPORTANT_ID = "ralsavik_important_news"
        const val KEY_FCM_TRIGGER = "fcm_trigger"
        // Fixed id, so repeated foreground requests reuse one notification slot instead of
        // stacking.
        private const val FOREGROUND_NOTIFICATION_ID = 2002 // Для ForegroundInfo
    }

    /**
     * The whole body runs on Dispatchers.IO because it does network and database calls. Results:
     * retry when the feed fails or is empty, failure only when an exception escapes the inner
     * handlers, and success otherwise, including when notifications are turned off.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Timber.tag(TAG).d("NewsCheckerWorker начал работу, проверка новостей")

        // Если НЕТ разрешения POST_NOTIFICATIONS — запускаем NotificationPermissionService.
        val canPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime permission exists only from API 33, so older devices are treated as
            // granted.
            ActivityCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        // A missing grant does not end the run here. It only asks NotificationPermissionService to
        // start, and the flag is checked again at step 4.
        if (!canPostNotifications) {
            Timber.w(TAG, "POST_NOTIFICATIONS не выдано — кешируем новости без показа уведомления")
            NotificationPermissionService.maybeStart(appContext)
        }

        // ==== ПРОВЕРКА НАСТРОЕК УВЕДОМЛЕНИЙ ====
        val notificationsEnabled = try {
            val enabled = settingsRepository.getNotificationsEnabled()
            Timber.d(TAG, "Уведомления ${if (enabled) "включены" else "выключены"} в настройках")
            enabled
        } catch (e: Exception) {
            Timber.e(TAG, "Ошибка при проверке настроек уведомлений: ${e.message}")
            true // по умолчанию — включены
        }

        // Returns success rather than retry so WorkManager does not reschedule. Nothing is fetched
        // or stored in this case.
        if (!notificationsEnabled) {
            Timber.d(TAG, "Уведомления выключены в настройках, пропускаем проверку")
            return@withContext Result.success()
        }
        // ==== КОНЕЦ ПРОВЕРКИ НАСТРОЕК ====

        try {
            // 1. Получаем последние новости с RSS
            Timber.d(TAG, "Начинаем проверку новых новостей")
            // The URL is looked up by the "Главная" key, with a literal fallback. The same URL
            // string is later written as every stored item's category, so category holds the URL,
            // not the key.
            val rssUrl = RssCategories.categoriesMap["Главная"] ?: "https://www.ralsavik.ru/rss.php"
            
            // Используем RssService напрямую, а не NewsRepository
            val rssService = RssService(okHttpClient, RssParser())
            val freshRssItems: List<NewsItem>
            
            try {
                Timber.d(TAG, "Загрузка новостей из RSS: $rssUrl")
                // Any exception from fetching or parsing returns retry, so WorkManager runs the
                // job again with its backoff. Only the first ten items are ever compared, stored
                // or announced.
                val rawItems = rssService.fetchFeed(rssUrl, "Главная")
                // Берём только первые 10 новостей
                freshRssItems = rawItems.take(10)
                Timber.d(TAG, "Загружено ${freshRssItems.size} новостей из RSS")
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка загрузки RSS: ${e.message}")
                return@withContext Result.retry()
            }

            // An empty feed is treated like a failed fetch and also retried.
            if (freshRssItems.isEmpty()) {
                Timber.w(TAG, "Получен пустой список новостей из RSS")
                return@withContext Result.retry()
            }

            // 2. Получаем ссылки из ленты, которые уже есть в базе данных приложения, для точной проверки
            var existingLinks: Set<String>
            
            try {
                // One lookup per item, in sequence. first() takes the current value of each
                // repository flow, and a non-null row means the link is already stored. Duplicate
                // links in the feed collapse into the set.
                existingLinks = freshRssItems.map { it.link }
                    .filter { link -> newsRepository.getNewsByLink(link).first() != null }
                    .toSet()
                Timber.d(TAG, "Получено ${existingLinks.size} ссылок на новости из базы данных")
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка при получении ссылок из базы: ${e.message}")
                // After a lookup error every fetched item counts as new. All ten are then inserted
                // and announced, even ones already in the database.
                existingLinks = emptySet() // В случае ошибки считаем, что нет существующих новостей
            }

            // 3. Определяем новые новости, которых нет в базе (по уникальному link)
            val trulyNewItems = freshRssItems.filterNot { item -> 
                existingLinks.contains(item.link)
            }
            
            // Items are matched only by link, so a changed title or description on a known link
            // does not make an item new.
            Timber.d(TAG, "Найдено ${trulyNewItems.size} новых новостей, которых нет в базе")

            // 4. Если новых новостей нет или нет разрешения на уведомления;
            // при наличии разрешения проверяем, прошло ли больше 24 часов с последнего показа уведомления
            if (trulyNewItems.isEmpty() || !canPostNotifications) {
                if (canPostNotifications) {
                    Timber.d(TAG, "Новых новостей не найдено, проверяем время последнего уведомления")
                    val lastShownTimestamp = sharedPreferences.getLong(PREF_LAST_SHOWN_TIMESTAMP, 0)
                    val currentTime = System.currentTimeMillis()
                    // Example: 90,000,000 ms since the last notify is more than 86,400,000 (24 h),
                    // so the newest feed item is announced again. At 50,000,000 ms nothing is
                    // shown.
                    val timeSinceLastNotification = currentTime - lastShownTimestamp
                    
                    // Integer division truncates the hours, so 90,000,000 ms logs as 25 and
                    // 3,599,999 ms logs as 0.
                    Timber.d(TAG, "Время с последнего уведомления: ${timeSinceLastNotification / (60 * 60 * 1000)} часов")
                    
                    // Если прошло больше 24 часов или это первый запуск, показываем последнюю новость
                    if (canPostNotifications && (lastShownTimestamp == 0L || timeSinceLastNotification > 24 * 60 * 60 * 1000)) {
                        // Получаем самую актуальную новость прямо из RSS-ленты
                        val latestNews = freshRssItems.firstOrNull()
                        // latestNews is the first item in feed order, taken from the capped list
                        // that the empty check above has already passed.
                        if (latestNews != null) {
                            Timber.d(TAG, "Прошло более суток с последнего уведомления, сохраняем последнюю новость и показываем уведомление")
                            
                            // Сначала сохраняем актуальную новость в базу данных, чтобы синхронизировать UI и уведомление
                            try {
                                // The item is written before notifying so the detail screen opened
                                // from the notification can find it. An insert failure is only
                                // logged, and the notification is still shown.
                                newsRepository.insertNews(listOf(latestNews.copy(category = rssUrl)))
                                Timber.d(TAG, "Последняя новость сохранена в БД перед показом уведомления: ${latestNews.title}")
                            } catch (e: Exception) {
                                Timber.e(TAG, "Ошибка при сохранении последней новости в БД: ${e.message}")
                            }
                            
                            // Теперь показываем уведомление с этой новостью
                            showNotification(listOf(latestNews))
                        } else {
                            Timber.w(TAG, "Не удалось получить последнюю новость для показа")
                        }
                    } else {
                        Timber.d(TAG, "Прошло менее суток с последнего уведомления, не показываем новых уведомлений")
                    }
                }
                Timber.d(TAG, "NewsCheckerWorker завершил работу успешно")
                // Both the skip and the re-announce paths end here with success. The timestamp
                // changes only inside showNotification.
                return@withContext Result.success()
            }

            // 5. Сохраняем новые новости в базу данных
            try {
                // Category is set to the feed URL, as on the re-announce path. If the insert
                // fails, the notification below still lists these items.
                newsRepository.insertNews(trulyNewItems.map { it.copy(category = rssUrl) })
                Timber.d(TAG, "Новые новости добавлены в базу данных")
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка при добавлении новостей в базу: ${e.message}")
                // Продолжаем работу даже при ошибке добавления в БД
            }

            // 6. Показываем уведомление
            try {
                Timber.d(TAG, "Показываем уведомление о ${trulyNewItems.size} новых новостях")
                // showNotification handles most of its own errors. This catch keeps any remaining
                // exception from turning the run into a failure.
                showNotification(trulyNewItems)
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка при показе уведомления: ${e.message}")
            }

            Timber.d(TAG, "NewsCheckerWorker завершил работу успешно")
            Result.success()

        } catch (e: Exception) {
            // Reached only by exceptions that no inner handler caught. This returns failure, so
            // WorkManager does not retry this run.
            Timber.tag(TAG).e(e, "Критическая ошибка при проверке новостей: ${e.message}")
            Result.failure()
        }
    }

    /**
     * The first list item is treated as the primary one: it is saved to preferences, its link goes
     * into the tap intent, and it alone is shown when the list has one entry. The timestamp is
     * saved only after notify succeeds, so a skipped or failed notification leaves the 24-hour
     * window as it was.
     */
    private fun showNotification(newsItems: List<NewsItem>) {
        Timber.tag(TAG).d("Начало создания уведомления для ${newsItems.size} новостей")
        
        // Если есть новости, сохраняем последнюю как текущую во временное хранилище
        if (newsItems.isNotEmpty()) {
            val latestNews = newsItems.first()
            
            // Сохраняем данные о последней новости во временном хранилище
            with(sharedPreferences.edit()) {
                // These keys are written with apply before the permission check, so they update
                // even when no notification appears.
                putString("latest_news_link", latestNews.link)
                putString("latest_news_title", latestNews.title)
                putString("latest_news_description", latestNews.description)
                putLong("latest_news_timestamp", System.currentTimeMillis())
                apply()
            }
            Timber.d(TAG, "Данные о последней новости сохранены во временное хранилище: ${latestNews.title}")
        }
        
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Passing an existing id to createNotificationChannel does not raise its importance, so a
        // channel at the wrong importance is deleted and created again.
        val existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
        if (existingChannel == null) {
            Timber.d(TAG, "Канал уведомлений $CHANNEL_ID не существует, создаем новый")
            // High importance, public on the lock screen, default sound, lights, and vibration.
            // The pattern is 0 ms delay, 500 ms on, 500 ms off, 500 ms on.
            val channel = NotificationChannel(
                CHANNEL_ID,
                appContext.getString(R.string.channel_name_news),
                NotificationManager.IMPORTANCE_HIGH // ВАЖНОСТЬ: HIGH
            ).apply {
                description = appContext.getString(R.string.channel_description_news)
                enableVibration(true)
                enableLights(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                // Устанавливаем звук
                val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI
                setSound(soundUri, null)
                
                // Настраиваем вибрацию
                vibrationPattern = longArrayOf(0, 500, 500, 500)
            }
            try {
                notificationManager.createNotificationChannel(channel)
                Timber.d(TAG, "Канал уведомлений $CHANNEL_ID создан успешно")
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка при создании канала уведомлений: ${e.message}")
            }
        } else {
            // Убедимся, что существующий канал имеет правильную важность
            if (existingChannel.importance != NotificationManager.IMPORTANCE_HIGH) {
                Timber.d(TAG, "Канал уведомлений $CHANNEL_ID существует, но имеет неправильную важность (${existingChannel.importance}), пересоздаем")
                notificationManager.deleteNotificationChannel(CHANNEL_ID)
                
                // Создаем новый канал
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    appContext.getString(R.string.channel_name_news), 
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = appContext.getString(R.string.channel_description_news)
                    enableVibration(true)
                    enableLights(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    val soundUri = Settings.System.DEFAULT_NOTIFICATION_URI
                    setSound(soundUri, null)
                    vibrationPattern = longArrayOf(0, 500, 500, 500)
                }
                
                try {
                    notificationManager.createNotificationChannel(channel)
                    Timber.d(TAG, "Канал уведомлений $CHANNEL_ID пересоздан успешно")
                } catch (e: Exception) {
                    Timber.e(TAG, "Ошибка при пересоздании канала уведомлений: ${e.message}")
                }
            } else {
                Timber.d(TAG, "Канал уведомлений $CHANNEL_ID существует и имеет правильную важность")
            }
        }

        val notificationManagerCompat = NotificationManagerCompat.from(appContext)

        // Проверяем разрешения для уведомлений, для Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasNotificationPermission = ActivityCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasNotificationPermission) {
                Timber.w(TAG, "Разрешение POST_NOTIFICATIONS не предоставлено, не показываем уведомление")
                return
            } else {
                Timber.d(TAG, "Разрешение POST_NOTIFICATIONS предоставлено")
            }
        }

        // Example: 1,700,000,123,456 % 100,000,000 = 123,456. The range 0–99,999,999 fits in an
        // Int. Distinct ids keep earlier notifications visible, and the same id serves as the
        // PendingIntent request code.
        val notificationId = (System.currentTimeMillis() % 100000000).toInt() // ID уведомления на основе текущего времени
        
        // Подготавливаем заголовок и текст для уведомления
        val title: String
        val text: String
        val style: NotificationCompat.Style
        
        // One item shows its title and full description. Several items get a count title, a
        // bulleted text and an inbox view.
        if (newsItems.size == 1) {
            // Одна новость - используем заголовок и описание новости
            val newsItem = newsItems.first()
            title = newsItem.title
            text = newsItem.description
            
            // Используем BigTextStyle для развёрнутого текста
            style = NotificationCompat.BigTextStyle()
                .bigText(text)
                
            Timber.d(TAG, "Подготовка уведомления для одной новости: '${title.take(30)}...'")
        } else {
            // Несколько новостей - используем InboxStyle для списка
            title = "Новые новости (${newsItems.size})"
            
            // Создаем строку с заголовками новостей
            val newsList = newsItems.joinToString(separator = "\n") { "• ${it.title}" }
            text = newsList
            
            // Используем InboxStyle для списка новостей
            style = NotificationCompat.InboxStyle().also { inbox ->
                inbox.setBigContentTitle(title)
                inbox.setSummaryText("Ralsavik.ru")
                // Добавляем до 5 новостей в expanded view
                newsItems.take(5).forEach { inbox.addLine(it.title) }
            }
            
            Timber.d(TAG, "Подготовка групового уведомления для ${newsItems.size} новостей")
        }

        // Создаем интент для открытия активности при нажатии на уведомление
        val intent = Intent(appContext, MainActivity::class.java).apply {
            // Together these flags start MainActivity in a fresh task and drop any existing back
            // stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            
            // Если есть хотя бы одна новость, добавляем параметр для открытия детальной страницы
            // Используем только первую новость для прямого перехода
            if (newsItems.isNotEmpty()) {
                // Only the first item's link is passed, even when the notification lists several
                // items.
                putExtra("open_news_detail", true)
                putExtra("news_link", newsItems.first().link)
                Timber.d(TAG, "Подготовка интента с ссылкой на новость: ${newsItems.first().link}")
            }
        }

        // The per-notification request code keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT refreshes extras only for a matching id. FLAG_IMMUTABLE is required
        // on newer Android versions.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = try {
            PendingIntent.getActivity(appContext, notificationId, intent, pendingIntentFlags)
        } catch (e: Exception) {
            Timber.e(TAG, "Ошибка при создании PendingIntent: ${e.message}")
            null
        }

        // With no intent the method returns before notifying, and the timestamp stays unchanged.
        if (pendingIntent == null) {
            Timber.w(TAG, "Не удалось создать PendingIntent, не показываем уведомление")
            return
        }

        // Строим уведомление
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style) // Используем определенный ранее стиль
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Активирует звук, вибрацию и подсветку по умолчанию
            .setLights(Color.BLUE, 1000, 1000)
            .setVibrate(longArrayOf(0, 500, 500, 500)) // Явно устанавливаем вибрацию
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .build()

        try {
            Timber.d(TAG, "Показываем уведомление с ID: $notificationId")
            // The notify call comes before the timestamp write, so a throw here leaves the 24-hour
            // window unchanged.
            notificationManagerCompat.notify(notificationId, notification)
            Timber.d(TAG, "Уведомление показано успешно")
            
            // Обновляем время последнего показа уведомления в SharedPreferences
            // The stored time is when the notification was shown, whatever the items' pubDates.
            val timeToSave = System.currentTimeMillis()
            try {
                // commit is used instead of apply so the write finishes synchronously and its
                // boolean result can be logged. The next doWork reads this value.
                val saved = sharedPreferences.edit()
                    .putLong(PREF_LAST_SHOWN_TIMESTAMP, timeToSave)
                    .commit()
                if (saved) {
                    Timber.d(TAG, "Обновлено время последнего показа уведомления: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timeToSave))}")
                } else {
                    Timber.w(TAG, "Не удалось обновить время последнего показа уведомления")
                }
            } catch (e: Exception) {
                Timber.e(TAG, "Ошибка при обновлении времени последнего показа: ${e.message}")
            }
        } catch (e: Exception) {
            Timber.e(TAG, "Критическая ошибка при показе уведомления: ${e.message}")
        }
    }

    /**
     * If the channel is missing, this creates it with only a name and high importance.
     * showNotification then finds it at high importance and leaves it as is, without the
     * description, sound and vibration settings.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Создаем канал уведомлений, если его еще нет
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                applicationContext.getString(R.string.channel_name_news), // Название канала для системы
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.channel_name_news)) // Заголовок для уведомления о работе сервиса
            .setContentText(applicationContext.getString(R.string.channel_description_news)) // Текст для уведомления о работе сервиса
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()

        // The ongoing notification uses the fixed id, separate from the time-based ids of news
        // notifications.
        return ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification)
    }

    /**
     * Hilt's worker factory calls this to build the worker from the context and parameters
     * WorkManager provides.
     */
    @AssistedFactory
    interface Factory {
        fun create(appContext: Context, params: WorkerParameters): NewsCheckerWorker
    }
}
