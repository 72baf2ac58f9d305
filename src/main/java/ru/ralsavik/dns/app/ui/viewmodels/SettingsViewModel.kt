/*
 * Backs the settings screen by mirroring persisted settings from SettingsRepository into
 * observable flows and writing each user change back to the repository. Some changes also trigger
 * work: rescheduling the news worker, starting or stopping the VPN service, or starting a
 * purchase. Most setters launch a coroutine in viewModelScope that awaits the repository write
 * first and only then updates the in-memory copies, so when that write throws, the change is only
 * logged and the screen state keeps its old value. Two state flows, _settingsState and _uiState,
 * hold the same SettingsUiState shape: loadSettings fills both with one snapshot, most setters
 * copy the change into both, and a few toggles touch only _uiState. One-off messages go out
 * through the events shared flow. A VPN permission request is exposed as vpnPermissionIntent for
 * the UI to launch and report back through onVpnPermissionResult.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.data.model.AppSettings
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import ru.ralsavik.dns.app.services.NewsUpdateWorker
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import timber.log.Timber

/**
 * Модель представления для экрана настроек
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    internal val settingsRepository: SettingsRepository,
    @ApplicationContext internal val appContext: Context,
    val newsUpdateWorker: NewsUpdateWorker,
    internal val ruStoreBillingManager: RuStoreBillingManager,
    private val newsRepository: NewsRepository
) : ViewModel() {

    // Состояния настроек
    val darkMode = settingsRepository.darkMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsRepository.DarkMode.FOLLOW_SYSTEM.value)

    /**
     * Like darkMode above, this stateIn collects the repository flow only while the UI subscribes,
     * and keeps collecting for 5000 ms after the last subscriber leaves, so a quick configuration
     * change does not restart collection; until the first emission, value is the given initial
     * value (true here).
     */
    val dynamicColors = settingsRepository.dynamicColors
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val notificationEnabled = settingsRepository.notificationEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * The initial value looks up the "Windows" key in RssCategories.categoriesMap and falls back
     * to the literal string when that key is absent, so the flow never starts with null.
     */
    val defaultCategory = settingsRepository.defaultCategory
        .stateIn(
            viewModelScope, 
            SharingStarted.WhileSubscribed(5000), 
            RssCategories.categoriesMap["Windows"] ?: "Новое на сайте"
        )

    /**
     * Starts at 60 until the repository emits; rescheduleNewsWorker does not read this value.
     */
    val rssUpdateInterval = settingsRepository.rssUpdateInterval
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 60)
        
    // Добавляем потоки для настроек текста
    val textSize = MutableStateFlow(AppSettings.TextSize.NORMAL.value)
    /**
     * Unlike the stateIn flows above, textSize and fontType are plain MutableStateFlows seeded
     * with defaults; only the init block and setTextSize or setFontType write them, since nothing
     * here collects the repository for them.
     */
    val fontType = MutableStateFlow(AppSettings.FontType.DEFAULT.fontFamily)

    // Состояния для UI
    internal val _settingsState = MutableStateFlow(SettingsUiState())
    /**
     * Keep _settingsState and _uiState in step when adding a setting: toggleNotifications reads
     * its current flag from _uiState, while toggleNotifyImportantOnly and toggleDnsOverVpn read
     * theirs from _settingsState, so a setter that updates only one of them makes later toggles
     * start from a value the other flow does not show.
     */
    val settingsState: StateFlow<SettingsUiState> = _settingsState.asStateFlow()
    
    // Дополнительное состояние UI
    internal val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()
    
    // Состояние инициализации RuStore Billing
    val ruStoreBillingInitialized = ruStoreBillingManager.isInitialized
    
    // События для UI
    internal val _events = MutableSharedFlow<UIEvent>()
    /**
     * _events has no replay and no buffer, so emit suspends until every current collector has
     * taken the event, and an event emitted while nothing collects is dropped rather than
     * delivered later.
     */
    val events = _events.asSharedFlow()

    /**
     * loadSettings runs on Dispatchers.IO while the coroutine below runs on viewModelScope's main
     * dispatcher, so their order is not fixed; whichever writes _uiState last wins, and because
     * loadSettings also fills isPremium, either order ends with the subscription status set.
     */
    init {
        // Загружаем настройки при создании ViewModel
        loadSettings()
        
        // Загружаем настройки текста и размера
        viewModelScope.launch {
            try {
                // Both values are read before either is assigned, so a failure in getFontType
                // leaves textSize at its default too and the pair stays consistent.
                val savedTextSize = settingsRepository.getTextSize()
                val savedFontType = settingsRepository.getFontType()
                textSize.value = savedTextSize
                fontType.value = savedFontType
                
                // Проверяем статус подписки и обновляем UI
                val isPremium = ruStoreBillingManager.hasPremiumSubscription()
                // copy keeps every other field of _uiState; only isPremium changes, and
                // _settingsState is not touched here.
                _uiState.value = _uiState.value.copy(isPremium = isPremium)
                
                Timber.d("Загружены настройки текста: размер=$savedTextSize, шрифт=$savedFontType, isPremium=$isPremium")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при загрузке настроек текста")
            }
        }
    }
    
    // Intent запроса разрешения на использование VPN
    internal val _vpnPermissionIntent = MutableStateFlow<Intent?>(null)
    /**
     * Declared after the init block, so it is initialized after that block has run; the coroutines
     * launched there do not read it.
     */
    val vpnPermissionIntent: StateFlow<Intent?> = _vpnPermissionIntent.asStateFlow()
    
    /**
     * Загружает сохраненные настройки из репозитория
     */
    fun loadSettings() {
        // Each getter is awaited in turn, and an exception from any one of them aborts the whole
        // load, leaving both state flows at their previous values.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Загружаем все настройки
                val darkModeValue = settingsRepository.getDarkMode()
                val dynamicColorsValue = settingsRepository.getDynamicColors()
                val notificationsValue = settingsRepository.getNotificationsEnabled()
                val defaultCategoryValue = settingsRepository.getDefaultCategory()
                val rssIntervalValue = settingsRepository.getRssUpdateInterval()
                val themeValue = settingsRepository.getTheme()
                val textSizeValue = settingsRepository.getTextSize()
                val fontTypeValue = settingsRepository.getFontType()
                
                Timber.d("Загружены настройки - darkMode: $darkModeValue, theme: $themeValue")
                
                // Загружаем настройки VPN
                val dnsOverVpnValue = settingsRepository.getDnsOverVpnEnabledSuspend()
                // getNotifyImportantOnly returns a flow, so first() takes its current value once
                // instead of keeping a collector running.
                val notifyImportantOnlyValue = settingsRepository.getNotifyImportantOnly().first()
                
                val notificationFlip = settingsRepository.getNotificationFrequency()
                // isDarkTheme, followSystemTheme and notifyOnlyImportant are set to false, true
                // and false here rather than read from the repository, so each load resets the
                // in-memory-only toggles changed by toggleDarkTheme, toggleFollowSystemTheme and
                // toggleImportantNotifications; notificationFlip fills three fields.
                val loadedSettings = SettingsUiState(
                    darkMode = darkModeValue,
                    dynamicColors = dynamicColorsValue,
                    notificationsEnabled = notificationsValue,
                    defaultCategory = defaultCategoryValue,
                    rssUpdateInterval = rssIntervalValue,
                    theme = themeValue,
                    textSize = textSizeValue,
                    fontType = fontTypeValue,
                    dnsOverVpnEnabled = dnsOverVpnValue,
                    notificationFrequency = notificationFlip,
                    selectedFrequency = notificationFlip,
                    isDarkTheme = false,
                    followSystemTheme = true,
                    notifyOnlyImportant = false,
                    notificationCheckingEnabled = notificationFlip,
                    notifyImportantOnly = notifyImportantOnlyValue,
                    isPremium = ruStoreBillingManager.hasPremiumSubscription()
                )
                // Both flows receive the same snapshot. This replaces every field of _uiState;
                // isPremium is taken from the billing manager again, so it is not reset to false.
                _settingsState.value = loadedSettings
                _uiState.value = loadedSettings
            } catch (e: Exception) {
                Timber.e(e, "Ошибка загрузки настроек")
            }
        }
    }

    /**
     * Изменяет тему приложения и сохраняет настройку
     */
    fun changeTheme(mode: SettingsRepository.DarkMode) {
        // Saves the dark mode first and the matching theme string second; if setTheme throws, the
        // dark mode is already saved but neither state flow is updated until the next
        // loadSettings.
        viewModelScope.launch {
            try {
                // Сохраняем режим темы
                settingsRepository.setDarkMode(mode)
                
                // Также обновляем значение theme
                val themeValue = when(mode) {
                    // The when is exhaustive over the enum without an else, so adding a DarkMode
                    // constant fails to compile until a branch is added here. Example: DARK stores
                    // AppSettings.Theme.DARK.value as the theme.
                    SettingsRepository.DarkMode.LIGHT -> AppSettings.Theme.LIGHT.value
                    SettingsRepository.DarkMode.DARK -> AppSettings.Theme.DARK.value
                    SettingsRepository.DarkMode.FOLLOW_SYSTEM -> AppSettings.Theme.SYSTEM.value
                }
                settingsRepository.setTheme(themeValue)
                
                // Обновляем UI состояние
                _settingsState.value = _settingsState.value.copy(
                    darkMode = mode.value,
                    theme = themeValue
                )
                
                // Обновляем значения состояния
                _uiState.value = _uiState.value.copy(
                    darkMode = mode.value,
                    theme = themeValue
                )
                
                Timber.d("Настройка темы сохранена: ${mode.name}, соответствующая theme: $themeValue")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при изменении темы")
            }
        }
    }

    /**
     * Устанавливает использование динамических цветов
     */
    fun setDynamicColors(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // Persist first, then mirror into both flows; this setter has no other side
                // effect.
                settingsRepository.setDynamicColors(enabled)
                _settingsState.value = _settingsState.value.copy(dynamicColors = enabled)
                _uiState.value = _uiState.value.copy(dynamicColors = enabled)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки динамических цветов")
            }
        }
    }

    /**
     * Устанавливает включение уведомлений
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                settingsRepository.setNotificationsEnabled(enabled)
                _settingsState.value = _settingsState.value.copy(notificationsEnabled = enabled)
                // Both flows are updated before rescheduleNewsWorker is called, because that
                // method chooses between scheduling and cancelling by reading
                // _settingsState.notificationsEnabled.
                _uiState.value = _uiState.value.copy(notificationsEnabled = enabled)
                
                // Перенастроить WorkManager
                rescheduleNewsWorker()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки уведомлений")
            }
        }
    }

    /**
     * Устанавливает категорию RSS по умолчанию
     */
    fun setDefaultCategory(category: String) {
        viewModelScope.launch {
            try {
                // The category string is stored as given, with no check against RssCategories.
                settingsRepository.setDefaultCategory(category)
                _settingsState.value = _settingsState.value.copy(defaultCategory = category)
                _uiState.value = _uiState.value.copy(defaultCategory = category)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки категории по умолчанию")
            }
        }
    }

    /**
     * Устанавливает интервал обновления RSS
     */
    fun setRssUpdateInterval(minutes: Int) {
        viewModelScope.launch {
            try {
                // minutes is stored unchanged with no range check, and the worker schedule is not
                // touched here.
                settingsRepository.setRssUpdateInterval(minutes)
                _settingsState.value = _settingsState.value.copy(rssUpdateInterval = minutes)
                _uiState.value = _uiState.value.copy(rssUpdateInterval = minutes)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки интервала обновления RSS")
            }
        }
    }
    
    /**
     * Преобразует значение из настроек в enum DarkMode
     */
    fun getDarkModeEnum(): SettingsRepository.DarkMode {
        // Reads darkMode.value synchronously; because darkMode uses WhileSubscribed, this stays
        // the initial FOLLOW_SYSTEM value until some collector has started the flow and it has
        // emitted. Any stored value matching neither LIGHT nor DARK maps to FOLLOW_SYSTEM.
        return when (darkMode.value) {
            SettingsRepository.DarkMode.LIGHT.value -> SettingsRepository.DarkMode.LIGHT
            SettingsRepository.DarkMode.DARK.value -> SettingsRepository.DarkMode.DARK
            else -> SettingsRepository.DarkMode.FOLLOW_SYSTEM
        }
    }

    /**
     * Устанавливает тему приложения и сохраняет настройку
     */
    fun setTheme(theme: String) {
        viewModelScope.launch {
            try {
                // The theme is saved and shown before the dark mode is derived; if setDarkMode
                // later throws, the new theme stays saved and shown while darkMode keeps its old
                // value.
                settingsRepository.setTheme(theme)
                _settingsState.value = _settingsState.value.copy(theme = theme)
                _uiState.value = _uiState.value.copy(theme = theme)
                
                // Одновременно устанавливаем соответствующее значение DarkMode
                val darkModeValue = when(theme) {
                    // Example: AppSettings.Theme.DARK.value yields DarkMode.DARK.value, and any
                    // string matching none of the three themes falls back to FOLLOW_SYSTEM.
                    AppSettings.Theme.LIGHT.value -> SettingsRepository.DarkMode.LIGHT.value
                    AppSettings.Theme.DARK.value -> SettingsRepository.DarkMode.DARK.value
                    AppSettings.Theme.SYSTEM.value -> SettingsRepository.DarkMode.FOLLOW_SYSTEM.value
                    else -> SettingsRepository.DarkMode.FOLLOW_SYSTEM.value
                }
                
                // Находим соответствующий enum для DarkMode
                val darkModeEnum = SettingsRepository.DarkMode.values().firstOrNull { 
                    // The enum is looked up again by its value because setDarkMode takes the enum
                    // while the state flows store the value; the fallback applies only if no
                    // constant carries that value.
                    it.value == darkModeValue 
                } ?: SettingsRepository.DarkMode.FOLLOW_SYSTEM
                
                settingsRepository.setDarkMode(darkModeEnum)
                _settingsState.value = _settingsState.value.copy(darkMode = darkModeValue)
                _uiState.value = _uiState.value.copy(darkMode = darkModeValue)
                
                Timber.d("Установлена новая тема: $theme, соответствующая darkMode: $darkModeValue")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки темы приложения")
            }
        }
    }

    /**
     * Устанавливает размер текста и сохраняет настройку
     */
    fun setTextSize(textSize: String) {
        viewModelScope.launch {
            try {
                // Updates four places: the repository, both state flows and the standalone
                // textSize flow. this@SettingsViewModel is needed below because the parameter
                // shadows the property.
                settingsRepository.setTextSize(textSize)
                _settingsState.value = _settingsState.value.copy(textSize = textSize)
                _uiState.value = _uiState.value.copy(textSize = textSize)
                
                // Обновляем также MutableStateFlow
                this@SettingsViewModel.textSize.value = textSize
                
                Timber.d("Установлен новый размер текста: $textSize")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки размера текста")
            }
        }
    }

    /**
     * Устанавливает тип шрифта и сохраняет настройку
     */
    fun setFontType(fontType: String) {
        viewModelScope.launch {
            try {
                // Same four-place update as setTextSize, with the fontType parameter shadowing the
                // property.
                settingsRepository.setFontType(fontType)
                _settingsState.value = _settingsState.value.copy(fontType = fontType)
                _uiState.value = _uiState.value.copy(fontType = fontType)
                
                // Обновляем также MutableStateFlow
                this@SettingsViewModel.fontType.value = fontType
                
                Timber.d("Установлен новый шрифт: $fontType")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка установки типа шрифта")
            }
        }
    }
    
    /**
     * Перенастраивает WorkManager с учетом новых настроек
     */
    private fun rescheduleNewsWorker() {
        viewModelScope.launch {
            try {
                // Runs as its own coroutine, so the caller's coroutine finishes without waiting
                // for scheduling, and a failure here is logged without undoing the saved
                // notification setting.
                if (_settingsState.value.notificationsEnabled) {
                    // Перегенерировать расписание
                    newsUpdateWorker.updateNewsCheckSchedule(15) // 15 минут
                } else {
                    newsUpdateWorker.cancelNewsCheckWork()
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка перенастройки WorkManager")
            }
        }
    }

    /**
     * Включение/выключение уведомлений
     */
    fun toggleNotifications() {
        viewModelScope.launch {
            try {
                // Like setNotificationsEnabled, this toggle reschedules or cancels the news check.
                // The flag is read from _uiState, not _settingsState.
                val newValue = !_uiState.value.notificationsEnabled
                // Example: if _uiState shows notifications enabled, newValue is false; that is
                // saved and mirrored into both flows, and rescheduleNewsWorker then cancels the
                // check work.
                settingsRepository.setNotificationsEnabled(newValue)
                _settingsState.value = _settingsState.value.copy(notificationsEnabled = newValue)
                _uiState.value = _uiState.value.copy(notificationsEnabled = newValue)
                rescheduleNewsWorker()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка переключения уведомлений")
            }
        }
    }

    /**
     * Включение/выключение уведомлений о важных новостях
     */
    fun toggleImportantNotifications() {
        viewModelScope.launch {
            try {
                // Changes only _uiState: the flag is neither saved nor copied into _settingsState,
                // and the next loadSettings sets notifyOnlyImportant back to false.
                val newValue = !_uiState.value.notifyOnlyImportant
                _uiState.value = _uiState.value.copy(notifyOnlyImportant = newValue)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка переключения уведомлений о важных новостях")
            }
        }
    }

    /**
     * Включение/выключение темной темы
     */
    fun toggleDarkTheme() {
        viewModelScope.launch {
            try {
                // Same in-memory-only pattern as toggleImportantNotifications; loadSettings resets
                // isDarkTheme to false.
                val newValue = !_uiState.value.isDarkTheme
                _uiState.value = _uiState.value.copy(isDarkTheme = newValue)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка переключения темной темы")
            }
        }
    }

    /**
     * Включение/выключение следования системной теме
     */
    fun toggleFollowSystemTheme() {
        viewModelScope.launch {
            try {
                // Same in-memory-only pattern; loadSettings resets followSystemTheme to true.
                val newValue = !_uiState.value.followSystemTheme
                _uiState.value = _uiState.value.copy(followSystemTheme = newValue)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка переключения следования системной теме")
            }
        }
    }

    /**
     * Включение/выключение уведомлений только о важных новостях
     */
    fun toggleNotifyImportantOnly() {
        viewModelScope.launch {
            try {
                // Unlike toggleImportantNotifications, this flag, notifyImportantOnly, is
                // persisted, and its current value is read from _settingsState.
                val newValue = !_settingsState.value.notifyImportantOnly
                settingsRepository.setNotifyImportantOnly(newValue)
                _settingsState.value = _settingsState.value.copy(notifyImportantOnly = newValue)
                _uiState.value = _uiState.value.copy(notifyImportantOnly = newValue)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка переключения режима важных новостей")
            }
        }
    }

    /**
     * Включение/выключение использования VPN для DNS
     */
    fun toggleDnsOverVpn(activity: Activity?) {
        viewModelScope.launch {
            // Captured outside try so the catch block can restore the value from before this call,
            // even when the failure happens after the new value was saved.
            val previousValue = _settingsState.value.dnsOverVpnEnabled
            try {
                val newValue = !_settingsState.value.dnsOverVpnEnabled
                
                if (newValue) {
                    // Проверяем активную подписку
                    val hasSubscription = RalsavikVpnUtils.hasActiveSubscription()
                    if (!hasSubscription) {
                        Timber.w("Попытка включить VPN без активной подписки")
                        // Отправляем событие в UI
                        _events.emit(UIEvent.ShowSubscriptionRequired)
                        return@launch
                    }
                }
                
                // Обновляем настройку
                settingsRepository.updateDnsOverVpnEnabled(newValue)
                _settingsState.value = _settingsState.value.copy(dnsOverVpnEnabled = newValue)
                _uiState.value = _uiState.value.copy(dnsOverVpnEnabled = newValue)
                
                // Управляем VPN-сервисом
                if (newValue) {
                    if (activity != null) {
                        // A non-null intent from prepareVpn means permission still has to be
                        // granted: it is published through vpnPermissionIntent for the UI to
                        // launch, the service is not started here, and the outcome arrives later
                        // through onVpnPermissionResult. A null intent starts the service right
                        // away with the application context.
                        val intent = RalsavikVpnUtils.prepareVpn(activity)
                        if (intent != null) {
                            // Нужно запросить разрешение
                            _vpnPermissionIntent.value = intent
                            Timber.d("Требуется разрешение VPN")
                        } else {
                            RalsavikVpnUtils.startVpn(appContext)
                            Timber.d("VPN-сервис запущен")
                        }
                    } else {
                        // Не получится использовать активность
                        Timber.e("Не удается запросить разрешения VPN: активность не передана")
                        
                        // При неудаче возвращаем значение обратно
                        settingsRepository.updateDnsOverVpnEnabled(false)
                        // Enabling needs an Activity, so with null the saved true is written back
                        // as false and both flows return to false; no event is sent, only the log
                        // line.
                        _settingsState.value = _settingsState.value.copy(dnsOverVpnEnabled = false)
                        _uiState.value = _uiState.value.copy(dnsOverVpnEnabled = false)
                    }
                } else {
                    // Выключаем VPN
                    RalsavikVpnUtils.stopVpn(appContext)
                    Timber.d("VPN-сервис остановлен")
                }
            } catch (e: Exception) {
                // Example: enabling with a subscription and an Activity, where startVpn throws,
                // ends here with previousValue false saved again and shown in both flows.
                Timber.e(e, "Ошибка переключения DNS-over-VPN")
                
                // В случае ошибки возвращаем предыдущее значение
                settingsRepository.updateDnsOverVpnEnabled(previousValue)
                _settingsState.value = _settingsState.value.copy(dnsOverVpnEnabled = previousValue)
                _uiState.value = _uiState.value.copy(dnsOverVpnEnabled = previousValue)
            }
        }
    }
    
    /**
     * Обрабатывает результат запроса разрешения VPN
     */
    fun onVpnPermissionResult(resultCode: Int) {
        viewModelScope.launch {
            // Passes the raw resultCode and this view model to
            // RalsavikVpnUtils.handleVpnPermissionResult; this method itself changes no state.
            RalsavikVpnUtils.handleVpnPermissionResult(resultCode, this@SettingsViewModel)
        }
    }
    
    /**
     * Очищает кэш новостей
     */
    fun clearNewsCache() {
        viewModelScope.launch {
            try {
                // clearAllNews returns the number of deleted records, used only for the log; zero
                // deleted records still counts as success and shows the same toast.
                val deletedCount = newsRepository.clearAllNews()
                
                Timber.d("Кэш новостей очищен: удалено $deletedCount записей")
                
                // Уведомляем пользователя о выполнении операции
                _events.emit(UIEvent.ShowToast("Кэш новостей очищен"))
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при очистке кэша новостей: ${e.message}")
                // e.message may be null, in which case the string template renders it as "null" in
                // both the log and the toast.
                _events.emit(UIEvent.ShowToast("Ошибка при очистке кэша: ${e.message}"))
            }
        }
    }
    
    /**
     * Покупает Premium-подписку через RuStore
     */
    fun purchasePremium(activity: Activity) {
        viewModelScope.launch {
            Timber.d("[SettingsViewModel] purchasePremium: проверяем RuStore и авторизацию")
            // Two paths lead to purchaseProduct with the same product id. If the billing manager
            // reports the store app installed, the user's authorization is checked first, and an
            // unauthorized user is handed to PurchasePremiumUnauthorizedAction instead of buying.
            // Otherwise the purchase starts directly.
            val ruStoreInstalled = ruStoreBillingManager.isRuStoreInstalled()
            if (ruStoreInstalled) {
                ruStoreBillingManager.checkUserAuthorization(
                    onAuthorized = {
                        Timber.d("[SettingsViewModel] Пользователь авторизован, запускаем purchaseProduct")
                        ruStoreBillingManager.purchaseProduct(
                            productId = "monthly-dns-20-25",
                            developerPayload = null,
                            onSuccess = { 
                                Timber.d("[SettingsViewModel] purchaseProduct onSuccess")
                                viewModelScope.launch {
                                    // The billing callbacks are plain lambdas, so each suspending
                                    // emit gets its own coroutine in viewModelScope; if the view
                                    // model has been cleared by then, that scope is cancelled and
                                    // the event is not sent. A successful purchase only emits a
                                    // toast and does not refresh isPremium.
                                    _events.emit(UIEvent.ShowToast("Покупка успешно завершена!"))
                                }
                            },
                            onFailure = { error ->
                                Timber.e("[SettingsViewModel] purchaseProduct onError: $error")
                                viewModelScope.launch {
                                    _events.emit(UIEvent.ShowSubscriptionError(error))
                                }
                            }
                        )
                    },
                    onNotAuthorized = {
                        Timber.d("[SettingsViewModel] Пользователь не авторизован, запускаем showAuthorizationScreen")
                        PurchasePremiumUnauthorizedAction(activity).invoke()
                    }
                )
            } else {
                Timber.d("[SettingsViewModel] RuStore не установлен, запускаем purchaseProduct без дополнительной проверки")
                // developerPayload is not passed on this path, so purchaseProduct uses its default
                // for that parameter.
                ruStoreBillingManager.purchaseProduct(
                    productId = "monthly-dns-20-25",
                    onSuccess = { 
                        Timber.d("[SettingsViewModel] purchaseProduct onSuccess")
                        viewModelScope.launch {
                            _events.emit(UIEvent.ShowToast("Покупка успешно завершена!"))
                        }
                    },
                    onFailure = { error ->
                        Timber.e("[SettingsViewModel] purchaseProduct onError: $error")
                        viewModelScope.launch {
                            _events.emit(UIEvent.ShowSubscriptionError(error))
                        }
                    }
                )
            }
        }
    }

    /**
     * Возвращает Flow для отслеживания того, показывалась ли уже информационная панель об авторизации в RuStore
     */
    fun isRuStoreAuthInfoShown(): Flow<Boolean> = settingsRepository.isRuStoreAuthInfoShown()
    
    /**
     * Устанавливает значение о том, что информационная панель об авторизации в RuStore уже показывалась
     */
    fun setRuStoreAuthInfoShown(shown: Boolean) {
        viewModelScope.launch {
            // The write happens in a separate coroutine, so the call returns before the value is
            // stored; readers see the change through the flow from isRuStoreAuthInfoShown.
            settingsRepository.setRuStoreAuthInfoShown(shown)
        }
    }
}
