/*
 * Bootstraps the process at startup. Once Hilt has injected the fields in super.onCreate, onCreate
 * sets up WorkManager, Firebase messaging and Crashlytics, the billing manager, the news
 * notification channel and news schedule, a background license check and a VPN preference read, in
 * that order. Each step has its own try/catch, so a failing step is logged and the next one still
 * runs. Exceptions that escape those blocks reach the outer catch and are recorded in Crashlytics.
 * WorkManager gets its worker factory from a Hilt entry point through getWorkManagerConfiguration,
 * and LicenseManager is likewise fetched on demand.
 */
package ru.ralsavik.dns.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.services.NewsCheckerWorker
import ru.ralsavik.dns.app.services.NewsUpdateWorker
import ru.ralsavik.dns.app.services.SubscriptionRefreshWorker
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import ru.ralsavik.dns.app.utils.LicenseManager
import timber.log.Timber

/**
 * Основной класс приложения
 */
@HiltAndroidApp(Application::class)
class RalsavikApplication : Hilt_RalsavikApplication(), Configuration.Provider {
    
    /**
     * Injected by Hilt during super.onCreate; onCreate and checkDependencyInjection test it with
     * isInitialized before use, and onCreate hands it to RalsavikVpnUtils.
     */
    @Inject
    lateinit var ruStoreBillingManager: RuStoreBillingManager
    
    /**
     * Its channel setup and schedule call in onCreate run only when checkDependencyInjection
     * returns true.
     */
    @Inject
    lateinit var newsUpdateWorker: NewsUpdateWorker
    
    @Inject
    lateinit var settingsRepository: SettingsRepository
    
    /**
     * Passed to the Coil ImageLoader built in setupImageLoader, so image requests go through this
     * client's configuration.
     */
    @Inject
    lateinit var okHttpClient: OkHttpClient
    
    // Флаг инициализации для проверки успешности onCreate
    private var isInitialized = false
    

    
    /**
     * NEWS_UPDATES_CHANNEL_ID is the id that initializeNotificationChannels registers;
     * notifications posted under it take that channel's settings.
     */
    companion object {
        // Константы приложения
        const val NEWS_UPDATES_CHANNEL_ID = "news_updates"
    }
    
    override fun onCreate() {
        try {
            // This must run first, because Hilt injects the lateinit fields here and
            // getWorkManagerConfiguration needs the Hilt component. If it throws, every later step
            // is skipped through the outer catch.
            super.onCreate()
            
            // Инициализация WorkManager в самом начале
            try {
                // This passes the configuration with the Hilt worker factory. If WorkManager is
                // already initialized, the call throws, the error is logged, and startup
                // continues.
                WorkManager.initialize(this, workManagerConfiguration)
                Timber.d("WorkManager инициализирован вручную")
            } catch (e: Exception) {
                Timber.e(e, "Не удалось инициализировать WorkManager вручную")
            }
            
            // Инициализируем Timber для логирования
            Timber.plant(Timber.DebugTree())
            Timber.d("RalsavikApplication.onCreate(): запуск приложения")

            // Инициализируем Firebase
            try {
                // The topic subscription is asynchronous: onCreate does not wait for it, and the
                // listener only logs the outcome without retrying a failure.
                FirebaseApp.initializeApp(this)
                Timber.d("Firebase инициализирован")
                
                // Подписываемся на топик FCM для получения уведомлений о новостях
                FirebaseMessaging.getInstance().subscribeToTopic("ralsavik_news")
                    .addOnCompleteListener { task ->
                        Timber.d("Подписка на FCM топик ralsavik_news: ${if (task.isSuccessful) "успешна" else "неудача"}")
                    }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации Firebase: ${e.message}")
            }
            
            // Инициализация Crashlytics
            try {
                FirebaseCrashlytics.getInstance().apply {
                    // Collection is enabled early, so exceptions that the outer catch records
                    // later in this launch are collected.
                    setCrashlyticsCollectionEnabled(true)
                    Timber.d("Crashlytics инициализирован")
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации Crashlytics: ${e.message}")
            }
            
            // Проверяем внедрение зависимостей
            val diSuccess = checkDependencyInjection()
            
            // Инициализируем биллинг
            if (this::ruStoreBillingManager.isInitialized) {
                // Billing is initialized before RalsavikVpnUtils receives it and before the refresh
                // worker is scheduled. An exception at any step skips the remaining steps of this
                // block.
                try {
                    Timber.d("Инициализация RuStoreBillingManager...")
                    ruStoreBillingManager.initialize()
                    
                    // Инициализируем RalsavikVpnUtils с билинг-менеджером для проверки подписки
                    RalsavikVpnUtils.initialize(ruStoreBillingManager)
                    
                    // Запускаем периодическую проверку статуса подписки
                    SubscriptionRefreshWorker.schedule(this)
                    
                    Timber.d("RuStoreBillingManager инициализирован")
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при инициализации RuStoreBillingManager: ${e.message}")
                }
            } else {
                // With no injected billing manager, RalsavikVpnUtils is not initialized and the
                // subscription refresh worker is not scheduled on this launch.
                Timber.e("ruStoreBillingManager не инициализирован через Hilt")
            }
            
            // Создаем каналы уведомлений
            try {
                initializeNotificationChannels()
                Timber.d("Каналы уведомлений инициализированы")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации каналов уведомлений: ${e.message}")
            }
            
            // Инициализируем NewsUpdateWorker для периодических проверок новостей
            if (diSuccess) {
                // Both calls share this try, so a failure in createNotificationChannel also skips
                // the schedule update.
                try {
                    // Инициализируем канал уведомлений NewsUpdateWorker
                    newsUpdateWorker.createNotificationChannel()
                    // Запускаем периодические проверки новостей
                    newsUpdateWorker.updateNewsCheckSchedule(30) // Каждые 30 минут
                    Timber.d("NewsUpdateWorker: периодические проверки новостей настроены каждые 30 минут")
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при настройке периодических проверок новостей: ${e.message}")
                }
            } else {
                Timber.e("Не удалось настроить периодические проверки новостей: DI не инициализирован")
            }
            
            // Проверяем лицензию (в фоне)
            initLicensing()

            // Инициализируем VPN если нужно
            try {
                // This runs while isInitialized is still false, so the method's guard falls back
                // to checkDependencyInjection and returns early if the billing manager is missing.
                initializeVpnIfNeeded()
                Timber.d("VPN инициализирован (если требовалось)")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации VPN: ${e.message}")
            }
            
            // Помечаем инициализацию как успешно завершенную
            isInitialized = true
            
            Timber.d("RalsavikApplication.onCreate(): инициализация успешно завершена")
        } catch (e: Exception) {
            // Only exceptions not caught by the inner blocks land here, for example from
            // super.onCreate, Timber.plant or initLicensing. isInitialized then stays false.
            Timber.e(e, "КРИТИЧЕСКАЯ ОШИБКА при инициализации приложения: ${e.message}")
            
            // Служебная информация для Crashlytics
            try {
                // Для записи в Firebase Crashlytics
                FirebaseCrashlytics.getInstance().apply {
                    setCrashlyticsCollectionEnabled(true)
                    // Collection is enabled again here because the exception may have been thrown
                    // before the earlier Crashlytics step ran.
                    recordException(e)
                }
            } catch (crashEx: Exception) {
                Timber.e(crashEx, "Не удалось инициализировать Crashlytics: ${crashEx.message}")
            }
        }
    }
    
    /**
     * Проверяет внедрение зависимостей
     */
    private fun checkDependencyInjection(): Boolean {
        // The result reflects only whether the billing manager field was injected: true when it is
        // set, false otherwise. Each call logs its result again.
        var diSuccess = false
        
        if (!this::ruStoreBillingManager.isInitialized) {
            Timber.e("Ошибка DI: ruStoreBillingManager не инициализирован")
        } else {
            Timber.d("ruStoreBillingManager успешно инжектирован")
            diSuccess = true
        }
        
        return diSuccess
    }
    
    /**
     * Настраивает и устанавливает ImageLoader
     */
    private fun setupImageLoader() {
        // Создаем ImageLoader с явной настройкой
        val imageLoader = ImageLoader.Builder(this)
            .okHttpClient(okHttpClient) // Используем наш построенный через Hilt клиент
            .memoryCache {
                // maxSizePercent 0.25 is a share of the memory Coil considers available to the
                // app; with 256 MB available, that is about 64 MB for decoded images.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // 25% памяти для кэша изображений
                    .build()
            }
            .diskCache {
                // maxSizePercent 0.05 is a share of the volume holding cacheDir/image_cache, so a
                // 64 GB volume gives about 3.2 GB. Coil's minimum and maximum size limits then
                // bound that figure.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.05) // Дисковый кэш 5%
                    .build()
            }
            .crossfade(true) // Плавное появление изображений
            .allowHardware(true) // Использовать аппаратное ускорение при наличии
            .build()
        
        // Устанавливаем наш ImageLoader как глобальный
        Coil.setImageLoader(imageLoader)
        
        // From here on, Coil requests that name no loader use this instance, with its caches and
        // HTTP client.
        Timber.d("🖼️ ImageLoader настроен с увеличенным кэшем и поддержкой кроссфейда")
    }
    
    /**
     * Инициализирует каналы уведомлений для приложения
     */
    private fun initializeNotificationChannels() {
        try {
            // The as? cast yields null instead of throwing when the service is not a
            // NotificationManager, and the method then returns without creating any channel.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            
            if (notificationManager == null) {
                Timber.e("Не удалось получить NotificationManager")
                return
            }
            
            // В Android 8+ (API 26+) нужно явно создавать каналы
            // Канал уведомлений о новостях
            val newsChannel = NotificationChannel(
                NEWS_UPDATES_CHANNEL_ID,
                "Новости и обновления",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Уведомления о новых публикациях и обновлениях"
                lightColor = Color.GREEN
                enableLights(true)
            }
            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every launch. The system keeps any importance the user has changed and takes the new
            // name and description.
            notificationManager.createNotificationChannel(newsChannel)
            Timber.d("Канал уведомлений для новостей создан")
            
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при создании каналов уведомлений: ${e.message}")
        }
    }
    
    /**
     * Ставит в очередь разовый воркер проверки новостей
     */
    private fun setupNewsUpdateWorker() {
        // The guard returns only when onCreate has not finished and the billing manager is
        // missing. Once isInitialized is true, the guard lets the call through without checking.
        if (!isInitialized && !checkDependencyInjection()) {
            Timber.e("Невозможно настроить NewsUpdateWorker: не все зависимости инициализированы")
            return
        }
        
        try {
            // Настройка базового воркера
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
                
            // This one-time request waits for a connected network. A plain enqueue adds a new
            // request on every call rather than replacing an earlier one.
            val workRequest = OneTimeWorkRequestBuilder<NewsCheckerWorker>()
                .setConstraints(constraints)
                .build()
                
            WorkManager.getInstance(this).enqueue(workRequest)
            
            Timber.d("Базовый воркер успешно настроен")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при настройке воркера: ${e.message}")
        }
    }
    
    /**
     * Инициализирует VPN сервис, если это необходимо
     */
    private fun initializeVpnIfNeeded() {
        if (!isInitialized && !checkDependencyInjection()) {
            Timber.e("Невозможно инициализировать VPN: не все зависимости инициализированы")
            return
        }
        
        try {
            // This reads vpn_enabled from the app_settings preferences and defaults to false when
            // the key is absent. Both branches only write a log line.
            val sharedPrefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val vpnAutoConnect = sharedPrefs.getBoolean("vpn_enabled", false)
            
            if (vpnAutoConnect) {
                Timber.d("VPN включен в настройках, инициализация...")
            } else {
                Timber.d("VPN отключен в настройках, пропускаем инициализацию")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при инициализации VPN: ${e.message}")
        }
    }
    
    /**
     * Инициализация лицензирования
     */
    private fun initLicensing() {
        // Проверяем лицензию в корутине на IO
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine runs in a new scope tied to no lifecycle, so onCreate returns without
            // waiting and no component cancels the job. A null LicenseManager from the getter
            // counts as invalid through the fallback to false.
            try {
                // Получаем экземпляр LicenseManager через безопасный метод
                val licenseManager = (applicationContext as RalsavikApplication).licenseManager
                
                // Проверяем лицензию
                val isValid = licenseManager?.isLicenseValid(false) ?: false
                Timber.d("Проверка лицензии выполнена")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при проверке лицензии")
            }
        }
    }
    
    /**
     * Получает LicenseManager через точку входа Hilt.
     */
    val licenseManager: LicenseManager?
        get() {
            // The manager is resolved through the entry point on every read and is not cached. Any
            // exception, such as the Hilt component not being ready, is logged and turned into
            // null.
            return try {
                EntryPointAccessors.fromApplication(
                    applicationContext,
                    LicenseManagerEntryPoint::class.java
                ).licenseManager()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при получении LicenseManager")
                null
            }
        }

    // Показывает приветственное уведомление при первом запуске
    private fun showFirstLaunchNotification() {
        // This posts under channel id news_channel with notification id 1001, so a second call
        // replaces the earlier notification instead of adding another.
        val builder = NotificationCompat.Builder(this, "news_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Добро пожаловать!")
            .setContentText("Спасибо за использование нашего приложения!")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            
        with(NotificationManagerCompat.from(this)) {
            notify(1001, builder.build())
        }
    }
    
    /**
     * Возвращает конфигурацию WorkManager
     */
    override fun getWorkManagerConfiguration(): Configuration {
        // WorkManager.initialize in onCreate calls this method, which depends on the Hilt
        // component created in super.onCreate.
        return try {
            // Пытаемся получить фабрику воркеров из Hilt
            val hiltWorkerFactory = EntryPointAccessors.fromApplication(
                this,
                WorkerFactoryEntryPoint::class.java
            ).workerFactory()
            
            // Создаем конфигурацию с кастомной фабрикой
            Configuration.Builder()
                .setWorkerFactory(hiltWorkerFactory)
                .build()
        } catch (e: Exception) {
            // Запасной вариант - пустая конфигурация
            Log.e("RalsavikApplication", "Ошибка при создании WorkManagerConfiguration: ${e.message}", e)
            // The fallback uses WorkManager's default factory, which builds only workers with the
            // standard Context and WorkerParameters constructor.
            Configuration.Builder().build()
        }
    }
}
