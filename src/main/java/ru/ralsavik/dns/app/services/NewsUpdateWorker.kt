package ru.ralsavik.dns.app.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest

import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.firstOrNull

import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.repository.SettingsRepository

import timber.log.Timber

/**
 * Рабочий для проверки обновлений новостей
 */
@Singleton
class NewsUpdateWorker @Inject constructor(
    private val context: Context,
    private val workManager: WorkManager
) {
    companion object {
        private const val TAG = "NewsUpdateWorker"
        const val WORK_NAME = "news_update_checker"
        
        // Теги и имена для расписания проверки новостей
        private const val NEWS_CHECK_WORK_NAME = "news_check_work"
        private const val NEWS_CHECK_WORKER_TAG = "NEWS_CHECK_WORKER"
        private const val NEWS_CHECK_WORKER_ONE_TIME_TAG = "NEWS_CHECK_WORKER_ONE_TIME"
        
        // Минимально допустимый интервал в минутах для работы WorkManager (15 минут)
        private const val MINIMUM_INTERVAL_MINUTES = 15
        
        /**
         * ID уведомлений для группировки
         */
        const val NOTIFICATION_GROUP = "ru.ralsavik.dns.app.NEWS_GROUP"
        /**
         * sendNotification posts to this id, so the channel has to be created before any news
         * notification is sent.
         */
        const val NOTIFICATION_CHANNEL_ID = "ru.ralsavik.dns.app.NEWS_UPDATES"
    }

    /**
     * This field is filled by injection after construction. Until then, getLatestNews fails inside
     * its try and returns null.
     */
    @Inject
    lateinit var rssService: RssService

    /**
     * Создаем канал уведомлений (для Android 8.0+)
     */
    fun createNotificationChannel() {
        // Создаем системный канал для уведомлений о новостях
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This channel ("news_updates") is separate from NOTIFICATION_CHANNEL_ID. sendNotification
        // posts only to NOTIFICATION_CHANNEL_ID, so on Android 8+ those notifications follow that
        // channel's DEFAULT importance, not the HIGH importance set here.
        val channel = NotificationChannel(
            "news_updates",
            context.getString(R.string.channel_name_news),
            NotificationManager.IMPORTANCE_HIGH  // Используем высокую важность
        ).apply {
            description = context.getString(R.string.channel_description_news)
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        
        // Calling this with an existing id only refreshes the name and description. The importance
        // that was set on first creation stays.
        notificationManager.createNotificationChannel(channel)
        Timber.d("Основной канал news_updates создан/обновлен с важностью HIGH")
        
        // Проверяем наличие нашего канала и создаем если нужно
        val customChannelId = NOTIFICATION_CHANNEL_ID

        // Android ignores importance changes once a channel exists, so the only way to bring this
        // channel to DEFAULT is to delete it and create it again. If it is already DEFAULT, the
        // method returns here and keeps the user's own channel settings.
        val existingChannel = notificationManager.getNotificationChannel(customChannelId)
        if (existingChannel != null) {
            Timber.d("Notification channel already exists")
            
            // Проверяем параметры канала и пересоздаем если важность не DEFAULT
            if (existingChannel.importance != NotificationManager.IMPORTANCE_DEFAULT) {
                // Удаляем и создаем заново для применения новых параметров
                notificationManager.deleteNotificationChannel(customChannelId)
                Timber.d("Deleted existing notification channel to recreate with correct settings")
            } else {
                return
            }
        }
        
        val name = context.getString(R.string.news_updates_channel_name)
        val description = context.getString(R.string.news_updates_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        
        val channelToCreate = NotificationChannel(customChannelId, name, importance).apply {
            this.description = description
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        
        notificationManager.createNotificationChannel(channelToCreate)
        Timber.d("Notification channel created successfully")
    }

    /**
     * Обновляет расписание проверки новостей
     * @param intervalMinutes интервал проверки в минутах (<= 0 = отключить)
     */
    fun updateNewsCheckSchedule(intervalMinutes: Int) {
        Timber.tag(TAG).d("!!! Вызов updateNewsCheckSchedule с intervalMinutes = $intervalMinutes !!!")
        
        // The cancel comes first so that a non-positive interval removes the existing schedule
        // instead of leaving it running.
        try {
            // Отменяем существующие задачи
            cancelNewsCheckWork()

            // Если интервал не положительный, значит проверка отключена
            if (intervalMinutes <= 0) {
                Timber.d("NewsUpdateWorker: проверка новостей отключена (интервал <= 0)")
                return
            }

            // Устанавливаем ограничения - требуется подключение к сети
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Гарантируем минимальный интервал для WorkManager (15 минут)
            val safeInterval = maxOf(intervalMinutes, MINIMUM_INTERVAL_MINUTES)
            
            // The interval is clamped up to the minimum. For example, 5 becomes 15 and 120 stays
            // 120.
            Timber.tag(TAG).d("Интервал подстроен: $intervalMinutes -> $safeInterval минут (минимум 15 минут)")
            
            // Создаем периодическую задачу с гарантированно безопасным интервалом
            val updateWork = PeriodicWorkRequestBuilder<NewsCheckerWorker>(
                safeInterval.toLong(), TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .addTag("news_check_periodic")
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()

            // Добавляем в очередь с возможностью замены существующей
            workManager.enqueueUniquePeriodicWork(
                NEWS_CHECK_WORK_NAME,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                updateWork
            )
            
            Timber.tag(TAG).d("Работа $NEWS_CHECK_WORK_NAME поставлена в очередь с интервалом $safeInterval минут, ID=${updateWork.id}")
            
            // Запускаем одноразовую проверку сразу
            runOneTimeNewsCheck()
            
            Timber.i("NewsUpdateWorker: расписание обновлено, интервал: $safeInterval минут")
        } catch (e: Exception) {
            // The one-time check may already have been queued before the failure, so this call can
            // queue a second one.
            Timber.e(e, "NewsUpdateWorker: ошибка обновления расписания: ${e.message}")
            
            // Попытка запустить хотя бы одноразовую проверку
            runOneTimeNewsCheck()
        }
    }
    
    /**
     * Отменяет все запланированные проверки новостей
     */
    fun cancelNewsCheckWork() {
        // Cancelling by unique name removes the periodic work from both scheduling paths, whatever
        // its tag. One-time checks that are already queued are not cancelled.
        workManager.cancelUniqueWork(NEWS_CHECK_WORK_NAME)
        Timber.d("NewsUpdateWorker: работа отменена")
    }
    
    /**
     * Запускает одноразовую проверку новостей независимо от расписания
     */
    fun runOneTimeNewsCheck() {
        // This uses plain enqueue, not unique work, so every call adds another one-time check.
        try {
            Timber.d("NewsUpdateWorker: запуск одноразовой проверки новостей")
            
            // Создаем ограничения - требуем подключения к сети
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Создаем одноразовую работу с ограничениями
            val updateWork = OneTimeWorkRequestBuilder<NewsCheckerWorker>()
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag("news_check_once")
                .build()
            
            // Запускаем немедленно
            workManager.enqueue(updateWork)
            Timber.d("NewsUpdateWorker: одноразовая проверка запланирована с ID: ${updateWork.id}")
        } catch (e: Exception) {
            Timber.e(e, "NewsUpdateWorker: ошибка запуска одноразовой проверки: ${e.message}")
        }
    }
    
    /**
     * Принудительно инициализирует проверку новостей через WorkManager
     * Используется для ситуаций, когда другие способы не работают
     */
    fun forceInitializeNewsChecker() {
        // This uses the same unique name as updateNewsCheckSchedule, so it replaces any schedule
        // set from settings. The 5-minute flex lets each run fall in the last 5 minutes of every
        // 15-minute period. Unlike the regular schedule, it has no initial delay.
        try {
            Timber.d("Принудительная инициализация проверки новостей")
            
            // Запускаем одноразовую работу для немедленной проверки
            runOneTimeNewsCheck()
            
            // Создаем ограничения для периодической работы
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Запускаем периодическую работу с WorkManager
            val updateWork = PeriodicWorkRequestBuilder<NewsCheckerWorker>(
                15, TimeUnit.MINUTES,  // Минимально возможный интервал
                5, TimeUnit.MINUTES    // Гибкий интервал
            )
                .setConstraints(constraints)
                .addTag("news_check_force")
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    WorkRequest.MIN_BACKOFF_MILLIS,
                    TimeUnit.MILLISECONDS
                )
                .build()
            
            // Добавляем или заменяем существующую задачу
            workManager.enqueueUniquePeriodicWork(
                NEWS_CHECK_WORK_NAME,
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                updateWork
            )
            
            Timber.d("Принудительная инициализация проверки новостей выполнена")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка принудительной инициализации проверки новостей: ${e.message}")
        }
    }
    
    /**
     * Инициализирует расписание проверки новостей из настроек
     */
    suspend fun initializeNewsCheckSchedule(settingsRepository: SettingsRepository) {
        try {
            // Создаем канал уведомлений
            createNotificationChannel()
            
            // Проверяем, включены ли уведомления (при отсутствии настроек считаем включенными)
            val notificationsEnabled = settingsRepository.getUserPreferences()
                .firstOrNull()?.notificationsEnabled ?: true
            
            // If the preference flow is empty, notifications count as enabled, so the schedule is
            // still created.
            if (!notificationsEnabled) {
                Timber.d("NewsUpdateWorker: уведомления отключены, расписание не создается")
                cancelNewsCheckWork()
                return
            }
            
            // Получаем частоту проверки из настроек
            val frequencyValue = settingsRepository.getNotificationFrequency().toInt()
            
            // Преобразуем в минуты
            val intervalMinutes = when (frequencyValue) {
                // Maps the stored frequency to minutes. For example, 0 gives 30, -1 gives 5
                // (raised to 15 later), and 3 gives 180. Any other negative value gives a
                // non-positive interval, which turns checking off.
                0 -> 30    // Каждые 30 минут
                -1 -> 5    // Каждые 5 минут
                else -> frequencyValue * 60  // Каждые N часов
            }
            
            // Устанавливаем расписание
            updateNewsCheckSchedule(intervalMinutes)
            
            Timber.i("NewsUpdateWorker: расписание инициализировано с интервалом $intervalMinutes минут")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure here still leaves a fixed 15-minute schedule in place, whatever
            // frequency is stored.
            Timber.e(e, "NewsUpdateWorker: ошибка инициализации расписания: ${e.message}")
            
            // В случае ошибки - запускаем альтернативный метод инициализации
            forceInitializeNewsChecker()
        }
    }

    /**
     * Получает самые новые новости из RSS-ленты
     * @return Последняя новость или null, если новостей нет
     */
    suspend fun getLatestNews(): NewsItem? {
        // Any error, including a failed fetch, gives null, just like an empty feed.
        return try {
            val newsList = rssService.fetchFeed("Новое на сайте", "Новое на сайте")
            // The first entry in the feed is taken as the latest one.
            newsList.firstOrNull()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при получении самой свежей новости")
            null
        }
    }

    /**
     * Отправка уведомления о новости
     */
    fun sendNotification(newsItem: NewsItem) {
        // Логика отправки уведомления
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(newsItem.title)
            .setContentText(newsItem.description)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
            
        // The id comes from the news id's hash. Sending the same item twice replaces its
        // notification instead of adding a new one, and two ids with the same hash also replace
        // each other.
        notificationManager.notify(newsItem.id.hashCode(), notification)
    }
}
