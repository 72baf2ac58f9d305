package ru.ralsavik.dns.app.services

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.preference.PreferenceManager

import timber.log.Timber

/**
 * Ведёт пользователя к системным настройкам уведомлений приложения, когда фоновая проверка
 * новостей не может их показать (нет POST_NOTIFICATIONS).
 */
object NotificationPermissionService {

    private const val PREF_SETTINGS_OPENED = "notification_permission_settings_opened"

    /**
     * Opens the app's notification settings only the first time it is called, so checks every
     * 30 minutes do not open the screen again and again. Android may refuse the start while the
     * app is in the background; that is only logged.
     */
    fun maybeStart(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean(PREF_SETTINGS_OPENED, false)) {
            return
        }
        prefs.edit().putBoolean(PREF_SETTINGS_OPENED, true).apply()
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Timber.d("Открыты настройки уведомлений приложения")
        } catch (e: Exception) {
            Timber.e(e, "Не удалось открыть настройки уведомлений: ${e.message}")
        }
    }
}
