package ru.ralsavik.dns.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.data.model.AppSettings
import ru.ralsavik.dns.app.services.NewsUpdateWorker
import ru.ralsavik.dns.app.ui.main.MainScreen
import ru.ralsavik.dns.app.ui.theme.LocalAppFontScale
import ru.ralsavik.dns.app.ui.theme.LocalAppFontType
import ru.ralsavik.dns.app.ui.theme.LocalIsAppInDarkTheme
import ru.ralsavik.dns.app.ui.theme.RalsavikTheme
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel
import ru.rustore.sdk.pay.IntentInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import timber.log.Timber

/**
 * Точка входа в приложение
 * 
 * Activity отвечает за инициализацию Compose UI и навигацию между экранами.
 * Настраивает Edge-to-Edge отображение и применяет тему из настроек пользователя.
 */
@AndroidEntryPoint(ComponentActivity::class)  // Аннотация Hilt для Activity с поддержкой внедрения зависимостей
class MainActivity : Hilt_MainActivity() {

    // Внедряем NewsUpdateWorker для тестирования уведомлений
    @Inject
    lateinit var newsUpdateWorker: NewsUpdateWorker
    
    // Внедряем RuStoreBillingManager для управления подписками RuStore
    @Inject
    lateinit var ruStoreBillingManager: ru.ralsavik.dns.app.data.billing.RuStoreBillingManager

    // Получаем ViewModel настроек через делегат viewModels()
    // ViewModel переживает изменения конфигурации и содержит логику загрузки настроек
    private val settingsViewModel: SettingsViewModel by viewModels()
    
    /**
     * Interactor для работы с проверкой платежей Pay SDK
     * 
     * Используется для обработки deeplink после возврата из WebView с оплатой.
     */
    private val payIntentInteractor: IntentInteractor by lazy {
        // The interactor is fetched on first use, in onCreate or onNewIntent, not when the
        // activity is constructed.
        RuStorePayClient.getInstance().getIntentInteractor()
    }

    /**
     * Вызывается при создании Activity
     * @param savedInstanceState Сохраненное состояние (из Bundle), если Activity пересоздается
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt fills the @Inject fields during super.onCreate. The isInitialized checks below
        // depend on this call coming first.
        super.onCreate(savedInstanceState)
        
        // Устанавливаем экран Splash перед инициализацией основного контента
        // Это обеспечивает бесшовный переход от splash к основному приложению
        try {
            // This runs before any setContentView or setContent call below. A failure is only
            // logged, and startup continues without splash handling.
            installSplashScreen()
        } catch (e: Exception) {
            Log.e("MainActivity", "Ошибка при настройке SplashScreen: ${e.message}", e)
        }

        // Инициализируем Timber для логирования
        // Timber предоставляет удобный API для логирования с автоматическим тегом
        try {
            // The catch uses android.util.Log directly because no Timber tree is planted if
            // plant() itself failed.
            Timber.plant(Timber.DebugTree())
            Timber.d("MainActivity.onCreate(): запуск приложения")
        } catch (e: Exception) {
            Log.e("MainActivity", "Ошибка инициализации логгера: ${e.message}", e)
        }
        
        // Устанавливаем минимальный интерфейс
        try {
            // Устанавливаем базовый макет как резервный вариант
            setContentView(R.layout.error_layout)
        } catch (e: Exception) {
            Log.e("MainActivity", "Не удалось установить запасной интерфейс: ${e.message}", e)
        }
        
        // Инициализируем RuStore Billing Manager, пока Activity находится в состоянии STARTED
        try {
            // The property reference check lets a missing injection be logged instead of throwing
            // UninitializedPropertyAccessException on first access.
            if (::ruStoreBillingManager.isInitialized) {
                try {
                    // This catch only covers launching the coroutine. An exception thrown inside
                    // the block is not delivered here.
                    lifecycleScope.launch {
                        // The block starts each time the activity reaches STARTED and is cancelled
                        // when it drops below. So initialize() runs again after every return from
                        // the background, not once per onCreate.
                        repeatOnLifecycle(Lifecycle.State.STARTED) {
                            ruStoreBillingManager.initialize()
                            Timber.d("RuStore Billing Manager инициализирован в MainActivity")
                        }
                    }
                } catch (launchEx: Exception) {
                    Timber.e(launchEx, "Ошибка при вызове initialize() биллинга: ${launchEx.message}")
                }
            } else {
                Timber.e("ruStoreBillingManager не инициализирован через Hilt")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при инициализации RuStore Billing Manager в MainActivity: ${e.message}")
        }
        
        // Проверяем статус подписки при запуске приложения через Billing SDK
        try {
            if (::ruStoreBillingManager.isInitialized) {
                try {
                    // This is a separate coroutine from initialize(). Nothing here waits for
                    // initialize() to finish before checkSubscriptionOnStartup() starts.
                    lifecycleScope.launch {
                        repeatOnLifecycle(Lifecycle.State.STARTED) {
                            ruStoreBillingManager.checkSubscriptionOnStartup()
                            Timber.d("Проверка статуса подписки запущена")
                        }
                    }
                } catch (launchEx: Exception) {
                    Timber.e(launchEx, "Ошибка при вызове checkSubscriptionOnStartup(): ${launchEx.message}")
                }
            } else {
                Timber.e("Невозможно проверить статус подписки - менеджер не инициализирован")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке статуса подписки: ${e.message}")
        }
        
        // Обрабатываем возвращение из Pay SDK через deeplink
        // Проверяем intent только если это не пересоздание Activity
        if (savedInstanceState == null) {
            try {
                // Skipped when savedInstanceState is non-null. After recreation getIntent() still
                // holds the launching intent, which was already passed to the Pay SDK on the first
                // creation.
                payIntentInteractor.proceedIntent(intent)
                Timber.d("PaySDK: proceedIntent вызван в onCreate")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка обработки deeplink Pay SDK в onCreate: ${e.message}")
            }
        }
        
        // Проверяем, был ли запуск из уведомления о новости.
        try {
            val currentIntent = intent
            if (currentIntent != null) {
                try {
                    // Вызываем обработку только если intent существует
                    handleNotificationIntent(currentIntent)
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка внутри handleNotificationIntent: ${e.message}")
                    // Продолжаем выполнение даже при ошибке
                }
            }
        } catch (e: Exception) {
            // Ошибка при доступе к intent - игнорируем и продолжаем выполнение
            Timber.e(e, "Ошибка при доступе к intent: ${e.message}")
        }
        
        // Дальше по обычному сценарию, с проверкой разрешения на уведомления.
        try {
            // initializeUI rethrows failures from setContent and from the display setup block.
            // They land in this catch and switch to the error path.
            initializeUI()
            Timber.d("UI успешно инициализирован")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при инициализации UI: ${e.message}")
            
            // Показываем сообщение об ошибке вместо краха приложения
            try {
                Toast.makeText(
                    this,
                    "Ошибка при инициализации интерфейса: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } catch (toastEx: Exception) {
                Timber.e(toastEx, "Не удалось показать Toast")
            }
            
            // Пытаемся восстановить состояние, показывая кнопку повторной попытки
            try {
                // btnRetry comes from error_layout, set at the start of onCreate. It is still on
                // screen only if initializeUI threw before setContent replaced that layout. A null
                // result is logged rather than thrown.
                findViewById<Button>(R.id.btnRetry)?.setOnClickListener {
                    try {
                        // If recreate() throws, the fallback finishes this instance and starts a
                        // new one with the same intent.
                        recreate()
                    } catch (recreateEx: Exception) {
                        Timber.e(recreateEx, "Ошибка при перезапуске активности: ${recreateEx.message}")
                        // В крайнем случае перезапускаем Activity программно
                        try {
                            val intent = getIntent()
                            if (intent != null) {
                                finish()
                                startActivity(intent)
                            }
                        } catch (restartEx: Exception) {
                            Timber.e(restartEx, "Не удалось перезапустить активность: ${restartEx.message}")
                        }
                    }
                } ?: Timber.e("Кнопка btnRetry не найдена в макете")
            } catch (viewEx: Exception) {
                Timber.e(viewEx, "Не удалось настроить кнопку")
            }
        }
    }

    /**
     * Инициализирует основной UI приложения
     * Вынесено в отдельный метод для повторного использования при необходимости
     */
    private fun initializeUI() {
        // Проверим разрешение перед любыми уведомлениями
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1001
                    )
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при запросе разрешения POST_NOTIFICATIONS: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при запросе разрешений: ${e.message}")
        }
        
        // Получаем текущие настройки (включая размер шрифта)
        try {
            // Only logs the system font scale. The UI scale comes from the app's own text size
            // setting.
            val configuration = resources?.configuration
            if (configuration != null) {
                val currentFontScale = configuration.fontScale
                Timber.d("Текущий масштаб шрифта: $currentFontScale")
            } else {
                Timber.w("configuration == null при попытке получить масштаб шрифта")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при получении масштаба шрифта: ${e.message}")
        }
        
        // Настраиваем отображение Edge-to-Edge для отображения на полный экран
        // Edge-to-Edge позволяет контенту отображаться под системными панелями (статус-бар, навигационная панель)
        try {
            try {
                enableEdgeToEdge()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при вызове enableEdgeToEdge(): ${e.message}")
            }
            
            try {
                window?.let { window ->
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                } ?: Timber.e("window == null при настройке декора окна")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при настройке декора окна: ${e.message}")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при настройке отображения: ${e.message}")
            throw e
        }
        
        // Проверяем, был ли пользователь перенаправлен из уведомления
        val linkToNews = intent?.getStringExtra("news_link")
        
        // Проверяем разрешения на отображение уведомлений
        try {
            // When permission is already granted, or on Android below 13, this starts a one-time
            // news check immediately. Otherwise the check waits for onRequestPermissionsResult.
            // initializeUI also runs from onNewIntent, so every new intent repeats this.
            checkAndRequestNotificationPermission()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при запросе разрешений на уведомления: ${e.message}")
        }

        // Устанавливаем Compose UI контент
        try {
            // This replaces error_layout with the Compose hierarchy. Calling it again from
            // onNewIntent replaces the whole composition.
            setContent {
                // Наблюдаем за настройками из ViewModel
                // collectAsStateWithLifecycle обеспечивает безопасное наблюдение с учетом жизненного цикла
                val settings by settingsViewModel.uiState.collectAsStateWithLifecycle()

                // Для отладки выводим установленную тему
                val appThemeMode = remember(settings.theme) {
                    // A stored theme value that matches no enum entry falls back to SYSTEM.
                    // remember is keyed on settings.theme, so the lookup and its log rerun only
                    // when that value changes.
                    val theme = AppSettings.Theme.values().find { 
                        it.value == settings.theme 
                    } ?: AppSettings.Theme.SYSTEM
                    
                    Timber.d("Применяемая тема: ${theme.name} (из настройки: ${settings.theme})")
                    theme
                }
                
                // Получаем настройки шрифта (размер текста) из ViewModel
                val textSizeSetting = settings.textSize
                
                // Получаем масштаб из enum для информации
                val textSizeEnum = when (textSizeSetting) {
                    // Any value other than SMALL, LARGE or EXTRA_LARGE, including unknown ones,
                    // maps to NORMAL.
                    AppSettings.TextSize.SMALL.value -> AppSettings.TextSize.SMALL
                    AppSettings.TextSize.LARGE.value -> AppSettings.TextSize.LARGE
                    AppSettings.TextSize.EXTRA_LARGE.value -> AppSettings.TextSize.EXTRA_LARGE
                    else -> AppSettings.TextSize.NORMAL
                }
                
                // Получаем тип шрифта из настроек
                val fontType = settings.fontType
                
                // Используем LocalDensity для предоставления информации о текущей плотности и фактическом масштабе
                val density = LocalDensity.current
                
                // Действительно используемый масштаб шрифта - всегда берем из настроек приложения
                val effectiveScale = textSizeEnum.scale
                
                // This line runs on every recomposition of this block, not only when settings
                // change.
                Timber.d("Масштаб шрифта: системный=${density.fontScale}, из настроек: textSize=$textSizeSetting, масштаб=$effectiveScale, шрифт=$fontType")
                
                // Применяем CompositionLocalProvider для масштабирования шрифта и выбора шрифта
                CompositionLocalProvider(
                    LocalAppFontScale provides effectiveScale,  // Передаем масштаб через LocalComposition
                    LocalAppFontType provides fontType  // Передаем тип шрифта через LocalComposition
                ) {
                    // Применяем кастомную тему RalsaVik с размером текста и типом шрифта
                    RalsavikTheme(
                        theme = appThemeMode,  // Передаем режим темы (светлая/темная/системная)
                        dynamicColor = settings.dynamicColors,  // Используем динамические цвета Material You (Android 12+)
                        textSize = textSizeSetting,  // Передаем настройку размера текста
                        fontType = fontType  // Передаем тип шрифта напрямую в RalsavikTheme
                    ) {
                        // Настраиваем системные бары (статус-бар и навигационную панель)
                        // Применяем цвета, соответствующие текущей теме
                        ConfigureSystemBars()

                        // Основной контейнер приложения
                        // Surface используется для правильной работы с Material 3 и динамическими цветами
                        Surface(
                            modifier = Modifier.fillMaxSize(),  // Заполняем весь экран
                            color = MaterialTheme.colorScheme.background  // Используем цвет фона из темы
                        ) {
                            // Главный экран с навигацией
                            MainScreen(deepLink = linkToNews)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при вызове setContent: ${e.message}")
            throw e // Пробрасываем исключение дальше для обработки в вызывающем коде
        }
    }

    /**
     * Обрабатывает Intent из уведомления для глубокого перехода к конкретной новости
     * @param intent Intent, содержащий дополнительные данные из уведомления
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // The onCreate caller already filters out null. This check guards any other call path.
        if (intent == null) {
            Timber.w("handleNotificationIntent: intent == null")
            return
        }
        
        try {
            // This method only logs. Navigation to the news item uses news_link read in
            // initializeUI and passed to MainScreen, and that does not depend on open_news_detail.
            val openNewsDetail = intent.getBooleanExtra("open_news_detail", false)
            if (openNewsDetail) {
                val newsLink = intent.getStringExtra("news_link")
                val newsTitle = intent.getStringExtra("news_title")
                
                if (!newsLink.isNullOrEmpty()) {
                    Log.d("MainActivity", "Приложение открыто из уведомления. Открываем новость: $newsTitle")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при обработке intent из уведомления: ${e.message}")
        }
    }
    
    /**
     * Вызывается при получении нового Intent если Activity уже открыта
     * 
     * Например, при возвращении из Pay SDK через deeplink.
     * 
     * @param intent Новый Intent с данными от Pay SDK
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent below makes getIntent() return this intent. Without it, initializeUI would
        // keep reading news_link from the original launching intent.
        super.onNewIntent(intent)
        
        // Сохраняем новый intent чтобы можно было получить позже
        setIntent(intent)
        
        // Обрабатываем возвращение из Pay SDK через deeplink
        try {
            // Unlike onCreate, every new intent is passed to the Pay SDK, with no saved-state
            // check.
            payIntentInteractor.proceedIntent(intent)
            Timber.d("PaySDK: proceedIntent вызван в onNewIntent")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка обработки deeplink Pay SDK в onNewIntent: ${e.message}")
        }
        
        // Переинициализируем UI
        initializeUI()
    }
    
    /**
     * Запускает одноразовую проверку новостей для тестирования уведомлений
     */
    private fun startOneTimeNewsCheck() {
        // The cast throws ClassCastException if the application is not RalsavikApplication. That,
        // like any failure to start the check, is only logged.
        try {
            // Получаем ссылку на RalsavikApplication и запускаем одноразовую проверку
            val application = applicationContext as RalsavikApplication
            application.newsUpdateWorker.runOneTimeNewsCheck()
            Log.d("MainActivity", "Запущена одноразовая проверка новостей для тестирования уведомлений")
        } catch (e: Exception) {
            Log.e("MainActivity", "Ошибка запуска проверки новостей: ${e.message}", e)
        }
    }
    
    /**
     * Обрабатывает результат запроса разрешений
     * @param requestCode Код запроса разрешений
     * @param permissions Массив запрашиваемых разрешений
     * @param grantResults Результаты запроса разрешений
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // Only the request made in checkAndRequestNotificationPermission uses this code. Results
        // for other request codes are ignored here.
        if (requestCode == PERMISSION_REQUEST_POST_NOTIFICATIONS) {
            // grantResults is empty when the request is interrupted before the user answers. That
            // case is treated as a denial and shows the explanation dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Разрешение предоставлено, запускаем одноразовую проверку новостей для тестирования
                Log.d("MainActivity", "Разрешение POST_NOTIFICATIONS предоставлено, запускаем проверку новостей")
                startOneTimeNewsCheck()
            } else {
                // Разрешение не предоставлено
                Log.d("MainActivity", "Разрешение POST_NOTIFICATIONS отклонено")
                // The dialog appears after every denial. Its positive button leads to system
                // settings, because the request itself cannot be repeated from this dialog.
                showNotificationPermissionExplanation()
            }
        }
    }
    
    /**
     * Проверяет и запрашивает разрешение на показ уведомлений (Android 13+)
     */
    private fun checkAndRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Earlier
        // versions go straight to the news check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Разрешение еще не предоставлено, запрашиваем его
                Log.d("MainActivity", "Запрашиваем разрешение POST_NOTIFICATIONS")
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_POST_NOTIFICATIONS
                )
            } else {
                // Разрешение уже предоставлено
                Log.d("MainActivity", "Разрешение POST_NOTIFICATIONS уже предоставлено")
                startOneTimeNewsCheck()
            }
        } else {
            // Для версий Android ниже 13 разрешение не требуется
            Log.d("MainActivity", "Android < 13, разрешение POST_NOTIFICATIONS не требуется")
            startOneTimeNewsCheck()
        }
    }
    
    /**
     * Показывает диалог с объяснением необходимости разрешения на уведомления
     */
    private fun showNotificationPermissionExplanation() {
        AlertDialog.Builder(this)
            .setTitle(R.string.notification_permission_title)
            .setMessage(R.string.notification_permission_explanation)
            .setPositiveButton(R.string.notification_permission_settings) { _, _ ->
                openAppSettings()
            }
            .setNegativeButton(R.string.notification_permission_cancel, null)
            .show()
    }
    
    /**
     * Открывает настройки приложения
     */
    private fun openAppSettings() {
        // This opens the system details screen for this app. The data URI is "package:" followed
        // by this package name, which selects the app.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }
    
    companion object {

        /**
         * This must match the code passed at the request in checkAndRequestNotificationPermission.
         * onRequestPermissionsResult filters on it.
         */
        private const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 100
        private const val TAG = "MainActivity"
    }
}

@Composable
private fun ConfigureSystemBars() {
    val view = LocalView.current
    val isDarkTheme = LocalIsAppInDarkTheme.current
    // Previews run in edit mode without a real window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        val context = view.context
        // The context may not be an Activity, for example a wrapped context. In that case the bars
        // are left unchanged.
        val window = (context as? Activity)?.window
        if (window != null) {
            // SideEffect runs after every successful composition, so the bars follow theme
            // switches.
            SideEffect {
                window.statusBarColor = Color.Transparent.toArgb()
                window.navigationBarColor = Color.Transparent.toArgb()
                // A light appearance draws dark icons, so it is the inverse of the dark theme.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDarkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !isDarkTheme
            }
        }
    }
}
