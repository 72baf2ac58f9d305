/*
 * Reads and writes the app's user settings in one shared Preferences DataStore named "settings".
 * Each setting is exposed either as a Flow mapped from dataStore.data, which emits again whenever
 * any stored value changes, or as a suspend getter that reads a single snapshot with first().
 * Writes go through dataStore.edit, so the Flows pick up the new value. A missing key falls back
 * to a default written into each getter, and getUserPreferences repeats those defaults, so
 * changing a default means changing every copy.
 */
package ru.ralsavik.dns.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.ralsavik.dns.app.data.network.RssCategories
import timber.log.Timber

/** Общее хранилище настроек приложения (DataStore), им пользуются и другие репозитории. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Репозиторий для хранения и получения настроек DNS-Ralsavik.
 */
@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Типы тем оформления
    enum class DarkMode(val value: Int) {
        /**
         * Only the Int in value is stored, and darkMode hands that raw Int back. Stored 2
         * corresponds to DARK only by matching value, and a missing key reads as 0, which is
         * FOLLOW_SYSTEM.
         */
        FOLLOW_SYSTEM(0),
        LIGHT(1),
        DARK(2)
    }
    
    // DataStore identifies a key by its string name, so any key created with the same name reads
    // and writes the same stored entry, whichever object declares it.
    companion object {
        // Основные настройки приложения
        val DARK_THEME = intPreferencesKey("dark_theme_mode")
        val DYNAMIC_COLORS = booleanPreferencesKey("dynamic_colors")
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val DEFAULT_CATEGORY = stringPreferencesKey("default_category")
        val RSS_UPDATE_INTERVAL = intPreferencesKey("rss_update_interval")
        val THEME = stringPreferencesKey("theme")
        
        // Дополнительные настройки UI
        val TEXT_SIZE = stringPreferencesKey("text_size")
        val FONT_TYPE = stringPreferencesKey("font_type")
        
        // Настройки VPN и DNS
        val DNS_OVER_VPN_ENABLED = booleanPreferencesKey("dns_over_vpn_enabled")
        val DNS_OVER_HTTPS_ENABLED = booleanPreferencesKey("dns_over_https_enabled")
        
        // Настройки уведомлений
        val NOTIFICATION_FREQUENCY = intPreferencesKey("notification_frequency")
        
        // Настройки Premium
        val PREMIUM_STATUS = booleanPreferencesKey("premium_status")
        /**
         * This key is separate from PREMIUM_STATUS, and getUserPreferences reports only
         * PREMIUM_STATUS.
         */
        val PREMIUM_ACTIVATED = booleanPreferencesKey("premium_activated")
        
        // Ключ для хранения признака того, что информация об авторизации RuStore уже показана
        const val RUSTORE_AUTH_INFO_SHOWN_KEY = "rustore_auth_info_shown"
    }
    
    // Секция базовых настроек
    val darkMode: Flow<Int> = context.dataStore.data.map { preferences -> 
        preferences[DARK_THEME] ?: DarkMode.FOLLOW_SYSTEM.value 
    }
    
    val dynamicColors: Flow<Boolean> = context.dataStore.data.map { preferences -> 
        preferences[DYNAMIC_COLORS] ?: true
    }
    
    val notificationEnabled: Flow<Boolean> = context.dataStore.data.map { preferences -> 
        preferences[NOTIFICATIONS_ENABLED] ?: true
    }
    
    // There are three fallback levels: the stored value, then the "Windows" entry of
    // RssCategories.getCategoriesMap(), then the literal string if the map has no such entry.
    val defaultCategory: Flow<String> = context.dataStore.data.map { preferences -> 
        preferences[DEFAULT_CATEGORY] ?: RssCategories.getCategoriesMap()["Windows"] ?: "Новое на сайте"
    }
    
    // The default is 60, and setRssUpdateInterval stores its minutes argument here without any
    // range check, so 0 or a negative number is persisted as given.
    val rssUpdateInterval: Flow<Int> = context.dataStore.data.map { preferences -> 
        preferences[RSS_UPDATE_INTERVAL] ?: 60 
    }
    
    // Unlike the other keys, this one lives on the instance rather than in the companion, and it
    // is readable only within the module.
    internal val FIRST_LAUNCH = booleanPreferencesKey("first_launch")
    
    /**
     * Получает настройки пользователя в виде одного объекта.
     */
    fun getUserPreferences(): Flow<UserPreferences> {
        // Each emission builds the whole object from a single snapshot, so the fields always agree
        // with one another. The object leaves out FIRST_LAUNCH, PREMIUM_ACTIVATED, the
        // important-only flag and the RuStore flag.
        return context.dataStore.data.map { preferences ->
            UserPreferences(
                darkMode = preferences[DARK_THEME] ?: DarkMode.FOLLOW_SYSTEM.value,
                dynamicColors = preferences[DYNAMIC_COLORS] ?: true,
                notificationsEnabled = preferences[NOTIFICATIONS_ENABLED] ?: true,
                defaultCategory = preferences[DEFAULT_CATEGORY] ?: RssCategories.getCategoriesMap()["Windows"] ?: "Новое на сайте",
                rssUpdateInterval = preferences[RSS_UPDATE_INTERVAL] ?: 60,
                theme = preferences[THEME] ?: "default",
                textSize = preferences[TEXT_SIZE] ?: "normal",
                fontType = preferences[FONT_TYPE] ?: "sans-serif",
                dnsOverVpnEnabled = preferences[DNS_OVER_VPN_ENABLED] ?: false,
                dnsOverHttpsEnabled = preferences[DNS_OVER_HTTPS_ENABLED] ?: false,
                notificationFrequency = preferences[NOTIFICATION_FREQUENCY] ?: 6,
                isPremium = preferences[PREMIUM_STATUS] ?: false
            )
        }
    }
    
    // Методы управления базовыми настройками
    suspend fun getDarkMode(): Int = context.dataStore.data.first()[DARK_THEME] ?: DarkMode.FOLLOW_SYSTEM.value
    
    // first() waits for DataStore to load, takes the current snapshot and stops collecting. The
    // result does not follow later changes.
    suspend fun getDynamicColors(): Boolean = context.dataStore.data.first()[DYNAMIC_COLORS] ?: true
    
    suspend fun getNotificationsEnabled(): Boolean = 
        context.dataStore.data.first()[NOTIFICATIONS_ENABLED] ?: true
    
    // This blocking variant is for callers that cannot suspend: runBlocking holds the calling
    // thread until the snapshot has been read.
    fun getNotificationsEnabledSync(): Boolean {
        return try {
            val flow = context.dataStore.data.map { preferences ->
                preferences[NOTIFICATIONS_ENABLED] ?: true
            }
            runBlocking {
                flow.first()
            }
        } catch (e: Exception) {
            // Any read failure is logged and then reported as true, which is the same result as a
            // missing key, so callers cannot tell a failure from the default.
            Timber.e(e, "Ошибка при получении статуса уведомлений: ${e.message}")
            true // По умолчанию уведомления включены
        }
    }
    
    suspend fun getDefaultCategory(): String = 
        context.dataStore.data.first()[DEFAULT_CATEGORY] ?: RssCategories.getCategoriesMap()["Windows"] ?: "Новое на сайте"
    
    suspend fun getRssUpdateInterval(): Int = 
        context.dataStore.data.first()[RSS_UPDATE_INTERVAL] ?: 60
    
    suspend fun getTheme(): String = 
        context.dataStore.data.first()[THEME] ?: "default"
    
    suspend fun getTextSize(): String = 
        context.dataStore.data.first()[TEXT_SIZE] ?: "normal"
    
    suspend fun getFontType(): String = 
        context.dataStore.data.first()[FONT_TYPE] ?: "sans-serif"
    
    // Методы установки настроек
    suspend fun setDarkMode(mode: DarkMode) {
        // edit runs the transform atomically and returns only after the change is persisted. Every
        // Flow in this class then emits again.
        context.dataStore.edit { preferences -> 
            preferences[DARK_THEME] = mode.value 
        }
    }
    
    suspend fun setDynamicColors(enabled: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[DYNAMIC_COLORS] = enabled 
        }
    }
    
    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[NOTIFICATIONS_ENABLED] = enabled 
        }
    }
    
    suspend fun setDefaultCategory(category: String) {
        context.dataStore.edit { preferences -> 
            preferences[DEFAULT_CATEGORY] = category 
        }
    }
    
    suspend fun setRssUpdateInterval(minutes: Int) {
        context.dataStore.edit { preferences -> 
            preferences[RSS_UPDATE_INTERVAL] = minutes 
        }
    }
    
    suspend fun setTheme(theme: String) {
        context.dataStore.edit { preferences -> 
            preferences[THEME] = theme 
        }
    }
    
    suspend fun setTextSize(textSize: String) {
        context.dataStore.edit { preferences -> 
            preferences[TEXT_SIZE] = textSize 
        }
    }
    
    suspend fun setFontType(fontType: String) {
        context.dataStore.edit { preferences -> 
            preferences[FONT_TYPE] = fontType 
        }
    }
    
    // Методы для DNS и VPN настроек
    suspend fun updateDnsOverVpnEnabled(enabled: Boolean) {
        // A failed write is logged and rethrown, so the caller still sees it. This differs from
        // getNotificationsEnabledSync, which swallows the error.
        try {
            context.dataStore.edit { preferences -> 
                preferences[DNS_OVER_VPN_ENABLED] = enabled 
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при обновлении DNS-over-VPN: ${e.message}")
            throw e
        }
    }
    
    // Each call returns a new cold Flow over the same data. getDnsOverVpnEnabledSuspend reads the
    // same key once, with the same false default.
    fun getDnsOverVpnEnabled(): Flow<Boolean> {
        return context.dataStore.data.map { preferences -> 
            preferences[DNS_OVER_VPN_ENABLED] ?: false 
        }
    }
    
    suspend fun getDnsOverVpnEnabledSuspend(): Boolean = 
        context.dataStore.data.first()[DNS_OVER_VPN_ENABLED] ?: false
    
    // Методы для уведомлений
    fun getNotifyImportantOnly(): Flow<Boolean> {
        // This is the only key taken from PreferencesKeys rather than from the companion.
        return context.dataStore.data.map { preferences -> 
            preferences[PreferencesKeys.NOTIFY_IMPORTANT_ONLY] ?: false 
        }
    }
    
    suspend fun setNotifyImportantOnly(enabled: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[PreferencesKeys.NOTIFY_IMPORTANT_ONLY] = enabled 
        }
    }
    
    // The value is stored in hours. getNotificationFrequency and getUserPreferences both default
    // to 6 when it is absent.
    suspend fun updateNotificationFrequency(hours: Int) {
        context.dataStore.edit { preferences -> 
            preferences[NOTIFICATION_FREQUENCY] = hours 
        }
    }
    
    suspend fun getNotificationFrequency(): Int = 
        context.dataStore.data.first()[NOTIFICATION_FREQUENCY] ?: 6
    
    // Методы первого запуска
    fun isFirstLaunch(): Flow<Boolean> {
        // The flag stays true until setFirstLaunch(false) has been written.
        return context.dataStore.data.map { preferences -> 
            preferences[FIRST_LAUNCH] ?: true // По умолчанию true для первого запуска
        }
    }
    
    suspend fun setFirstLaunch(isFirstLaunch: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[FIRST_LAUNCH] = isFirstLaunch 
        }
    }
    
    // Методы для показа информации о авторизации RuStore
    fun isRuStoreAuthInfoShown(): Flow<Boolean> {
        // The key is rebuilt from the constant name on every call. Keys with equal names are
        // equal, so this read and setRuStoreAuthInfoShown use the same entry.
        return context.dataStore.data.map { preferences -> 
            preferences[booleanPreferencesKey(RUSTORE_AUTH_INFO_SHOWN_KEY)] ?: false
        }
    }
    
    suspend fun setRuStoreAuthInfoShown(shown: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[booleanPreferencesKey(RUSTORE_AUTH_INFO_SHOWN_KEY)] = shown 
        }
    }
    
    // Методы для Premium-функций
    suspend fun savePremiumStatus(isPremium: Boolean) {
        // Writing this key leaves PREMIUM_ACTIVATED unchanged. The two flags are set and read
        // independently.
        context.dataStore.edit { preferences -> 
            preferences[PREMIUM_STATUS] = isPremium 
        }
    }
    
    suspend fun getPremiumStatus(): Boolean = 
        context.dataStore.data.first()[PREMIUM_STATUS] ?: false
    
    suspend fun setPremiumActivated(activated: Boolean) {
        context.dataStore.edit { preferences -> 
            preferences[PREMIUM_ACTIVATED] = activated 
        }
    }
    
    suspend fun isPremiumActivated(): Boolean = 
        context.dataStore.data.first()[PREMIUM_ACTIVATED] ?: false
    
    // Объект с ключами для хранения настроек
    internal object PreferencesKeys {
        /**
         * Three of these names match keys in the companion, so they point at the same stored
         * entries. Within this class, only NOTIFY_IMPORTANT_ONLY is referenced from here.
         */
        val NOTIFICATIONS_ENABLED = booleanPreferencesKey("notifications_enabled")
        val DNS_OVER_VPN_ENABLED = booleanPreferencesKey("dns_over_vpn_enabled")
        val NOTIFICATION_FREQUENCY = intPreferencesKey("notification_frequency")
        val NOTIFY_IMPORTANT_ONLY = booleanPreferencesKey("notify_important_only")
    }
}
