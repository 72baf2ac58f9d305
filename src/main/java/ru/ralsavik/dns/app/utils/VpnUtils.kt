/*
 * Groups VPN control with network reachability probes. The start, stop, restart and prepare calls
 * only forward to AdGuardVpnUtils. The probe methods open a TCP socket or run an InetAddress
 * reachability check, and they turn each failure into false plus a log line.
 * areAIServicesReachable runs the socket probe on the IO dispatcher over a fixed list of seven
 * domains. No state is kept between calls apart from that constant list.
 */
package ru.ralsavik.dns.app.utils

import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Утилиты для работы с VPN и сетевыми соединениями
 */
object VpnUtils {
    
    // AI сервисы для тестирования
    private val AI_SERVICE_DOMAINS = listOf(
        "chat.openai.com",
        "claude.ai", 
        "bard.google.com",
        "gemini.google.com",
        "perplexity.ai",
        "huggingface.co",
        "anthropic.com"
    )
    
    /**
     * Подготовка к запуску VPN
     */
    fun prepareVpn(context: Context): Intent? {
        return AdGuardVpnUtils.prepareVpn(context)
    }
    
    /**
     * Запуск VPN
     */
    fun startVpn(context: Context) {
        AdGuardVpnUtils.startVpn(context)
    }
    
    /**
     * Остановка VPN
     */
    fun stopVpn(context: Context) {
        AdGuardVpnUtils.stopVpn(context)
    }
    
    /**
     * Перезапуск VPN
     */
    fun restartVpn(context: Context) {
        // Stop is issued right before start, with no wait or check between them, so the order of
        // the two calls is all that restart guarantees.
        stopVpn(context)
        startVpn(context)
    }
    
    /**
     * Проверка доступности хоста
     */
    fun isHostReachable(hostname: String, port: Int = 443, timeout: Int = 3000): Boolean {
        return try {
            val socket = Socket()
            // The constructor resolves the name at once; an unknown host leaves the address
            // unresolved, connect then throws, and the catch returns false.
            val socketAddress = InetSocketAddress(hostname, port)
            socket.soTimeout = timeout
            // The timeout is in milliseconds and bounds the connect attempt, so with the default
            // of 3000 a silent host costs up to about 3 s per call.
            socket.connect(socketAddress, timeout)
            socket.close()
            true
        } catch (e: Exception) {
            Timber.d("Хост $hostname недоступен: ${e.message}")
            false
        }
    }
    
    /**
     * Проверка доступности DNS-сервера
     */
    fun isDnsServerReachable(dnsServer: String, timeout: Int = 2000): Boolean {
        return try {
            // Accepts a literal IP or a hostname; a hostname needs a lookup, which throws
            // UnknownHostException when it fails.
            val address = InetAddress.getByName(dnsServer)
            // Uses ICMP echo or a TCP echo probe, so a server that answers DNS queries but drops
            // those probes still yields false.
            address.isReachable(timeout)
        } catch (e: UnknownHostException) {
            Timber.e("DNS-сервер $dnsServer не найден: ${e.message}")
            false
        } catch (e: IOException) {
            Timber.e("Ошибка при проверке DNS-сервера $dnsServer: ${e.message}")
            false
        } catch (e: Exception) {
            Timber.e(e, "Непредвиденная ошибка при проверке DNS-сервера $dnsServer: ${e.message}")
            false
        }
    }
    
    /**
     * Проверка доступности AI сервисов
     */
    suspend fun areAIServicesReachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            for (domain in AI_SERVICE_DOMAINS) {
                if (isHostReachable(domain)) {
                    // Stops at the first domain that accepts a connection, so one reachable domain
                    // is enough for true.
                    return@withContext true
                }
            }
            return@withContext false
        } catch (e: Exception) {
            Log.e("VpnUtils", "Ошибка при проверке сервисов ИИ: ${e.message}")
            return@withContext false
        }
    }
}
