package ru.ralsavik.dns.app.utils

import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Класс для проверки работоспособности DNS-серверов
 */
object DNSServerChecker {
    
    // Тестовые домены для проверки работоспособности DNS
    private val TEST_DOMAINS = listOf(
        "google.com",
        "microsoft.com",
        "amazon.com",
        "yandex.ru",
        "vk.com"
    )
    
    /**
     * Проверяет работоспособность текущего DNS-сервера
     * @return true если DNS работает, иначе false
     */
    suspend fun isDnsResolvingWorking(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Пробуем разрешить несколько тестовых доменов
            for (domain in TEST_DOMAINS) {
                try {
                    val addresses = InetAddress.getAllByName(domain)
                    if (addresses.isNotEmpty()) {
                        Timber.d("DNS успешно разрешает $domain: ${addresses[0].hostAddress}")
                        // The first domain that resolves is enough to count DNS as working, so
                        // later domains are not tried. Five failed lookups can therefore mean five
                        // resolver timeouts before false is returned.
                        return@withContext true
                    }
                } catch (e: UnknownHostException) {
                    // Переходим к следующему домену
                    Timber.w("Не удалось разрешить домен $domain")
                }
            }
            
            // Если не удалось разрешить ни один домен
            Timber.e("DNS-резолвинг не работает ни для одного из тестовых доменов")
            return@withContext false
        } catch (e: Exception) {
            // Only UnknownHostException moves on to the next domain. Any other exception, such as
            // SecurityException from getAllByName, ends the whole loop with false.
            Timber.e(e, "Ошибка при проверке DNS-резолвинга: ${e.message}")
            return@withContext false
        }
    }
    
    /**
     * Проверяет доступность конкретного домена
     * @param domain доменное имя для проверки
     * @return true если домен доступен, иначе false
     */
    suspend fun isDomainReachable(domain: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // This checks name resolution only, not whether the host answers. An IP literal is
            // returned without a DNS lookup, so it counts as reachable.
            val addresses = InetAddress.getAllByName(domain)
            addresses.isNotEmpty()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке домена $domain: ${e.message}")
            false
        }
    }
}
