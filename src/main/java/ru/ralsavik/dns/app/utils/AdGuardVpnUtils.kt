/*
 * Sends CONNECT and DISCONNECT intents to the DNS VPN service to start and stop it, and asks the
 * service itself whether it is running. startVpn first checks the active network and quietly skips
 * the request when there is no usable connection. Both start and stop catch and log any exception,
 * so callers never see a failure. prepareVpn returns the system consent intent, which the caller
 * launches before starting whenever it is non-null.
 */
package ru.ralsavik.dns.app.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import androidx.core.content.ContextCompat
import ru.ralsavik.dns.app.vpn.adguard.AdGuardDnsVpnService
import timber.log.Timber

/**
 * Утилиты для работы с DNS VPN сервисом
 */
object AdGuardVpnUtils {
    
    // Выделенный DNS IP сервер
    private const val DNS_RALSAVIK_SERVER = "203.0.113.10"
    
    /**
     * Проверяет, доступна ли сеть
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        // A network counts as available only when it has both INTERNET and VALIDATED. A connected
        // network that failed validation returns false, as do a missing active network and null
        // capabilities.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    /**
     * Проверяет, запущен ли DNS VPN сервис
     */
    fun isVpnRunning(): Boolean {
        return AdGuardDnsVpnService.isRunning()
    }
    
    /**
     * Запускает DNS VPN сервис с нашим сервером DNS
     */
    fun startVpn(context: Context) {
        try {
            // Проверяем доступность сети перед запуском VPN
            if (!isNetworkAvailable(context)) {
                Timber.d("Сеть недоступна, пропускаем запуск VPN")
                return
            }
            
            val intent = Intent(context, AdGuardDnsVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.CONNECT"
            }
            // On Android O and later, a service started this way must call startForeground soon
            // after starting.
            ContextCompat.startForegroundService(context, intent)
            // The server address appears only in this log line; the intent carries just the
            // action.
            Timber.d("Запрос на запуск DNS VPN с сервером $DNS_RALSAVIK_SERVER отправлен")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при запуске VPN: ${e.message}")
        }
    }
    
    /**
     * Останавливает DNS VPN сервис
     */
    fun stopVpn(context: Context) {
        try {
            val intent = Intent(context, AdGuardDnsVpnService::class.java).apply {
                action = "ru.ralsavik.dns.app.vpn.DISCONNECT"
            }
            context.startService(intent)
            Timber.d("Запрос на остановку VPN отправлен")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при остановке VPN: ${e.message}")
        }
    }
    
    /**
     * Получает интент для подготовки VPN
     */
    fun prepareVpn(context: Context): Intent? {
        // Returns null once the user has already granted VPN consent; otherwise the caller
        // launches the returned intent.
        return VpnService.prepare(context)
    }
    
    /**
     * Логирует статус VPN
     */
    fun logVpnStatus(context: Context) {
        Timber.d("VPN статус: ${if (isVpnRunning()) "Активен" else "Неактивен"}")
    }
}
