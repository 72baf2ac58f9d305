package ru.ralsavik.dns.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.delay
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel
import ru.ralsavik.dns.app.ui.viewmodels.VpnPermissionResultAction
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService
import timber.log.Timber

/**
 * Утилиты для работы с DNS VPN сервисом
 */
object RalsavikVpnUtils {
    
    // Выделенный DNS IP сервер
    private const val DNS_RALSAVIK_SERVER = "203.0.113.20"
    
    // Биллинг менеджер для проверки подписки
    private var billingManager: RuStoreBillingManager? = null
    
    // ActivityResultLauncher для запроса VPN разрешения
    private var vpnPrepareActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    
    /**
     * Инициализация утилит с ActivityResultLauncher для VPN
     */
    fun setVpnPrepareActivityResultLauncher(launcher: ActivityResultLauncher<Intent>?) {
        // Pass null to clear it. Otherwise the singleton keeps the launcher after its activity
        // ends.
        vpnPrepareActivityResultLauncher = launcher
    }
    
    /**
     * Инициализация с биллинг менеджером
     */
    fun initialize(billingManager: RuStoreBillingManager) {
        this.billingManager = billingManager
        Timber.d("RalsavikVpnUtils инициализирован с RuStoreBillingManager")
    }
    
    /**
     * Проверяет, есть ли активная Premium-подписка для использования VPN
     */
    fun hasActiveSubscription(): Boolean {
        // Without initialize, the manager is null and the check returns false, so every start is
        // refused.
        val hasSubscription = billingManager?.hasPremiumSubscription() ?: false
        Timber.d("Проверка подписки для VPN: $hasSubscription")
        return hasSubscription
    }
    
    /**
     * Запускает DNS VPN сервис с нашим сервером DNS
     * @return true, если запрос на запуск был успешно отправлен, false в противном случае
     */
    fun startVpn(context: Context): Boolean {
        // Проверяем наличие активной подписки
        if (!hasActiveSubscription()) {
            Timber.w("Попытка запуска VPN без активной подписки")
            // Toast needs a Looper thread, so startVpn is expected to run on the main thread.
            Toast.makeText(
                context, 
                "Для использования DNS-VPN требуется Premium-подписка", 
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        
        // Проверяем доступность сети
        if (!isInternetAvailable(context)) {
                return false
        }

        // Returning early avoids resending CONNECT to a running service.
        if (isVpnRunning()) {
            return true // уже запущен
        }

        // Результат проверки "Частного DNS" не влияет на запуск
        isPrivateDnsActive(context)

        try {
            val intent = Intent(context, AdGuardDnsVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.CONNECT"
            }
            // Unlike a foreground-service start, this can throw when the app is in the background,
            // and the failure becomes false.
            context.startService(intent)
            return true
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при запуске VPN: ${e.message}")
            return false
        }
    }
    
    /**
     * Останавливает DNS VPN сервис
     */
    suspend fun stopVpn(context: Context) {
        // Уже не запущен?
        if (!isVpnRunning()) {
            Timber.d("RalsavikVpnUtils: DNS уже остановлен")
            return
        }

        try {
            Timber.d("RalsavikVpnUtils: Отправка команды остановки DNS...")
            val intent = Intent(context, AdGuardDnsVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.DISCONNECT"
            }
            context.startService(intent)

            // Ждем подтверждения остановки
            var attempts = 0
            // Polls every 200 ms for at most 25 tries, up to 5 seconds. It suspends rather than
            // blocks, so the main thread stays free to run the service's DISCONNECT.
            val maxAttempts = 25 // 5 секунд
            while (isVpnRunning() && attempts < maxAttempts) {
                delay(200)
                attempts++
            }

            if (isVpnRunning()) {
                Timber.w("RalsavikVpnUtils: ⚠️ DNS всё ещё работает после 5 секунд ожидания")
            } else {
                // The elapsed time is approximate: 3 tries report 600 ms regardless of sleep
                // overrun.
                Timber.d("RalsavikVpnUtils: ✅ DNS остановлен за "+attempts*200+"мс")
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при остановке VPN: ${e.message}")
        }
    }
    
    /**
     * Обрабатывает результат запроса разрешения VPN с экрана настроек
     */
    suspend fun handleVpnPermissionResult(resultCode: Int, viewModel: SettingsViewModel) {
        VpnPermissionResultAction(resultCode, viewModel).invoke()
    }

    /**
     * Проверяет, запущен ли сервис
     */
    fun isVpnRunning(): Boolean {
        return AdGuardDnsVpnService.isRunning()
    }

    /**
     * Проверяет, доступна ли сеть
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Проверка активен ли системный "Частный DNS"
     */
    fun isPrivateDnsActive(context: Context): Boolean {
        // The private DNS setting exists from API 28, so older devices always report it as
        // inactive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        
        val mode = Settings.Global.getString(
            context.contentResolver,
            "private_dns_mode"
        )
        
        // "off" или null: выключено
        return mode != null && mode != "off"
    }

    /**
     * Проверяет, установлен ли наш сервис как "Постоянно включённый VPN"
     *
     * Возвращает true, только если выставлен наш сервис "Постоянно включённый VPN"
     */
    fun isAlwaysOnEnabled(context: Context): Boolean {
        // isAlwaysOnSupported always returns true, so this check never short-circuits.
        if (!isAlwaysOnSupported()) return false

        return try {
                // A missing setting reads as null and compares unequal, giving false. Read errors
                // also give false.
                Settings.Secure.getString(
                context.contentResolver,
                "always_on_vpn_app"
                    ) == context.packageName
            } catch (e: Exception) {
                    false
            }
    }

    /**
     * Проверка, поддерживается ли "Постоянно включённый VPN"
     */
    fun isAlwaysOnSupported(): Boolean {
        return true
    }

    /**
     * Открывает настройки "Частный DNS"
     */
    fun openPrivateDnsSettings(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Uses a raw action string. A device without a matching screen throws, and the
                // method returns false.
                val intent = Intent("android.settings.PRIVATE_DNS_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    /**
     * Открывает системные настройки VPN
     */
    fun openVpnSettings(context: Context): Boolean {
        return try {
            // Without an activity for this action, startActivity throws and the method returns
            // false.
            val intent = Intent(Settings.ACTION_VPN_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Подготавливает VPN-подключение
     */
    fun prepareVpn(activity: Activity): Intent? {
        // Null means consent is already granted. A non-null intent must be launched, for example
        // through the stored launcher, before starting.
        return VpnService.prepare(activity)
    }

    /**
     * Логирует статус VPN
     */
    fun logVpnStatus(context: Context) {
        Timber.d("VPN статус: ${if (isVpnRunning()) "Активен" else "Неактивен"}")
    }
}
