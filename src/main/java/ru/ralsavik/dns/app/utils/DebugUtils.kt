/*
 * Collects debug helpers: tagged logging through Timber, toasts posted on the main thread, a log
 * of device details and the Private DNS setting, and a check that the active network uses one of
 * four transports. testNotification and testNewsCheck launch a coroutine on the IO dispatcher, log
 * a line, then call showDebugToast, which switches to the main dispatcher by itself. So callers on
 * any thread can use these helpers. Neither test method sends a notification or checks news; each
 * only logs and shows a toast.
 */
package ru.ralsavik.dns.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Вспомогательные функции для отладки
 */
object DebugUtils {
    private const val TAG = "RalsavikNewsDebug"

    /**
     * Показывает информацию для отладки в Toast
     */
    fun showDebugToast(context: Context, message: String) {
        // A new Main-dispatcher scope is created on each call, so the toast appears asynchronously
        // after this method has already returned.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(context, "DEBUG: $message", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Логирует отладочную информацию
     */
    fun logDebug(message: String, throwable: Throwable? = null) {
        // Both logDebug and logError tag every line with TAG, whereas checkVpnStatus logs under
        // Timber's default tag.
        Timber.tag(TAG).d(throwable, message)
    }

    /**
     * Логирует ошибку
     */
    fun logError(message: String, throwable: Throwable? = null) {
        Timber.tag(TAG).e(throwable, message)
    }

    /**
     * Проверяет работу уведомлений
     */
    fun testNotification(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                logDebug("Testing notification")
                showDebugToast(context, "Тестовое уведомление отправлено")
            } catch (e: Exception) {
                logError("Error sending test notification", e)
                showDebugToast(context, "Ошибка отправки уведомления: ${e.message}")
            }
        }
    }

    /**
     * Логирует информацию об устройстве и настройку Private DNS
     */
    fun checkVpnStatus(context: Context) {
        // The manufacturer goes through getDeviceManufacturer and is therefore lowercased, while
        // the model and release string are logged exactly as the system reports them.
        val deviceManufacturer = getDeviceManufacturer()
        val deviceModel = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val sdkVersion = Build.VERSION.SDK_INT
        
        Timber.d("Device info: $deviceManufacturer $deviceModel, Android $androidVersion (SDK $sdkVersion)")
        
        // Проверка Private DNS для Android 9+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Read only on API 28 and later; if the setting has never been written, getString
                // returns null and the log shows "null".
                val privateDnsMode = Settings.Global.getString(
                    context.contentResolver,
                    "private_dns_mode"
                )
                Timber.d("Private DNS setting: $privateDnsMode")
            } catch (e: Exception) {
                // Only the exception message is logged here, not the throwable, so no stack trace
                // is recorded.
                Timber.e("Could not read Private DNS setting: ${e.message}")
            }
        }
    }

    /**
     * Отладочная проверка новостей
     */
    fun testNewsCheck(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                logDebug("Running test news check")
                showDebugToast(context, "Запущена проверка новостей")
            } catch (e: Exception) {
                logError("Error running test news check", e)
                showDebugToast(context, "Ошибка проверки новостей: ${e.message}")
            }
        }
    }

    /**
     * Проверяет наличие сетевого подключения
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or when its capabilities cannot be
        // obtained.
        val network = connectivityManager.activeNetwork ?: return false
        val actNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        // Only the transport type is tested, not internet capability or validation, so a Wi-Fi
        // network without internet access still yields true.
        return actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
               actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
               actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }

    /**
     * Возвращает производителя устройства в нижнем регистре
     */
    fun getDeviceManufacturer(): String {
        val manufacturer = Build.MANUFACTURER
        // Kotlin's lowercase() uses the invariant locale, so the result does not change with the
        // device language.
        return manufacturer.lowercase()
    }
}
