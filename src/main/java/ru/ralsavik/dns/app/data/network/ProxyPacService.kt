/*
 * Fetches a proxy auto-config text over HTTP and extracts the first PROXY host:port entry from it
 * as a ProxyConfig. loadPacFile does the network fetch on the IO dispatcher with a bounded retry
 * loop, parsePacFile is a pure regex scan with no I/O, and loadAndParsePacFile chains the two,
 * stopping at the first failed step and passing its exception through. checkServerAvailability is
 * an independent HEAD probe. Errors come back as Result.failure or false rather than thrown, and
 * the only shared state is the injected OkHttpClient, from which each network call derives a
 * client with its own timeouts via newBuilder.
 */
package ru.ralsavik.dns.app.data.network

import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import ru.ralsavik.dns.app.data.model.BackupServerConfig
import ru.ralsavik.dns.app.data.model.ProxyConfig

import timber.log.Timber

/**
 * Сервис для загрузки и парсинга PAC файла (Proxy Auto-Config).
 * 
 * PAC файл должен содержать строку вида:
 * PROXY proxy_host:proxy_port;
 * 
 * Используется как резервный источник настроек прокси-сервера.
 */
@Singleton
class ProxyPacService @Inject constructor(
    private val okHttpClient: OkHttpClient
) {
    
    /**
     * Prefixed by hand to every log message, since Timber is called without a tag.
     */
    companion object {
        private const val TAG = "ProxyPacService"
    }
    
    /**
     * Загружает PAC файл с резервного сервера с retry логикой.
     * 
     * @param backupConfig Конфигурация резервного сервера
     * @return Result с содержимым PAC файла или ошибкой
     */
    suspend fun loadPacFile(
        backupConfig: BackupServerConfig
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            Timber.d("$TAG: ==========================================")
            Timber.d("$TAG: ЗАГРУЗКА PAC ФАЙЛА")
            Timber.d("$TAG: URL: ${backupConfig.serverUrl}")
            Timber.d("$TAG: Попыток: ${backupConfig.retryCount}")
            Timber.d("$TAG: Таймаут: ${backupConfig.connectionTimeout} мс")
            Timber.d("$TAG: ==========================================")
            
            // Настраиваем OkHttpClient с таймаутом из конфигурации
            val client = okHttpClient.newBuilder()
                .connectTimeout(backupConfig.connectionTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(backupConfig.connectionTimeout, TimeUnit.MILLISECONDS)
                .build()
            
            // Создаём запрос
            val request = Request.Builder()
                .url(backupConfig.serverUrl)
                .header("User-Agent", "RalsavikNews Android App")
                .header("Accept", "application/x-ns-proxy-autoconfig, */*")
                .build()
            
            // Set only when a call throws; HTTP error codes and blank bodies leave it untouched,
            // so if every attempt gets, say, a 500, the final failure carries the generic message
            // instead of an HTTP cause.
            var lastError: Exception? = null
            
            // Попытки с retry логикой
            repeat(backupConfig.retryCount) { attempt ->
                try {
                    // attempt is zero-based, so it is shown plus one, giving 1/3, 2/3, 3/3 for a
                    // retryCount of 3.
                    Timber.d("$TAG: Попытка ${attempt + 1}/${backupConfig.retryCount}...")
                    
                    // Выполняем запрос
                    val response = client.newCall(request).execute()
                    
                    Timber.d("$TAG: Ответ сервера: ${response.code} ${response.message}")
                    
                    // Only 2xx codes count; a redirect that OkHttp does not follow, or any
                    // 4xx/5xx, falls to the warning branch and the next attempt.
                    if (response.isSuccessful) {
                        val pacContent = response.body?.string()
                        
                        // A missing or whitespace-only body is treated as a failed attempt, and
                        // the loop moves on without waiting, because the delay happens only in the
                        // catch block.
                        if (pacContent.isNullOrBlank()) {
                            Timber.w("$TAG: ⚠️ PAC файл пуст (body = null или blank)")
                        } else {
                            Timber.d("$TAG: ✅✅✅ PAC файл успешно загружен ✅✅✅")
                            Timber.d("$TAG: Размер: ${pacContent.length} байт")
                            // The labelled return exits the whole withContext block, so the
                            // remaining repeat iterations never run.
                            return@withContext Result.success(pacContent)
                        }
                    } else {
                        Timber.w("$TAG: ❌ Ошибка HTTP: ${response.code} ${response.message}")
                    }
                    
                    // Releases the connection on the non-success paths before the next attempt
                    // reuses the same request.
                    response.close()
                    
                } catch (e: Exception) {
                    lastError = e
                    Timber.e(e, "$TAG: ❌ Попытка ${attempt + 1}/${backupConfig.retryCount} не удалась")
                    Timber.e(e, "$TAG: Тип ошибки: ${e.javaClass.simpleName}")
                    Timber.e(e, "$TAG: Сообщение: ${e.message}")
                    
                    // Ждём перед следующей попыткой (кроме последней)
                    if (attempt < backupConfig.retryCount - 1) {
                        // Waits only between attempts: with retryCount 3, there is a pause after
                        // attempts 1 and 2, but not after attempt 3.
                        delay(backupConfig.retryDelayMillis)
                    }
                }
            }
            
            // Все попытки не удались
            Timber.e("$TAG: ❌❌❌ Все ${backupConfig.retryCount} попытки не удались ❌❌❌")
            // If retryCount is 0 or negative, repeat runs no attempts, lastError stays null, and
            // the generic exception is returned.
            Result.failure(lastError ?: Exception("Не удалось загрузить PAC файл после ${backupConfig.retryCount} попыток"))
            
        } catch (e: Exception) {
            // Reached for errors outside the per-attempt catch, such as Request.Builder rejecting
            // a malformed serverUrl.
            Timber.e(e, "$TAG: ❌ Критическая ошибка при загрузке PAC файла")
            Result.failure(e)
        }
    }
    
    /**
     * Парсит PAC файл и извлекает настройки прокси.
     * 
     * Ищет строку вида: PROXY host:port
     * Например: PROXY proxy.example.com:3128
     * 
     * @param pacContent Содержимое PAC файла
     * @return Result с настройками прокси или ошибкой
     */
    fun parsePacFile(pacContent: String): Result<ProxyConfig> {
        return try {
            Timber.d("$TAG: ==========================================")
            Timber.d("$TAG: ПАРСИНГ PAC ФАЙЛА")
            Timber.d("$TAG: Размер контента: ${pacContent.length} байт")
            Timber.d("$TAG: ==========================================")
            
            // Ищем строку PROXY host:port
            // Поддерживаем различные форматы:
            // - PROXY proxy.example.com:3128;
            // - PROXY 192.168.1.1:8080;
            // - PROXY proxy.example.com:3128 ; DIRECT
            val proxyRegex = Regex(
                pattern = """PROXY\s+([^:;\s]+):(\d+)""",
                option = RegexOption.IGNORE_CASE
            )
            
            // Only the first match is used, and the match is case-insensitive anywhere in the
            // text: for "PROXY a.host:80; PROXY b.host:81" the result is a.host and 80. The host
            // group stops at a colon, semicolon or whitespace, so "PROXY proxy.example.com:3128 ;
            // DIRECT" yields host proxy.example.com and port 3128.
            val matchResult = proxyRegex.find(pacContent)
            
            if (matchResult != null) {
                val host = matchResult.groupValues[1].trim()
                // The regex guarantees digits, but a run too long for Int, such as 99999999999,
                // gives null and ends in the invalid-port branch.
                val port = matchResult.groupValues[2].toIntOrNull()
                
                // A port of 0 or 70000 parses fine but is rejected here as outside the TCP range.
                if (port != null && port in 1..65535) {
                    Timber.d("$TAG: ✅✅✅ Прокси найден в PAC файле ✅✅✅")
                    // The host and the matched text are masked in the log, while the port is
                    // printed.
                    Timber.d("$TAG: Host: ***скрыто***")
                    Timber.d("$TAG: Port: $port")
                    Timber.d("$TAG: Полное совпадение: ***скрыто***")
                    
                    // The raw PAC text travels with the parsed values, so callers receive both.
                    Result.success(
                        ProxyConfig(
                            proxyHost = host,
                            proxyPort = port,
                            pacContent = pacContent,
                            isAvailable = true
                        )
                    )
                } else {
                    Timber.e("$TAG: ❌ Неверный порт в PAC файле")
                    Result.failure(Exception("Неверный формат порта в PAC файле"))
                }
            } else {
                Timber.e("$TAG: ❌❌❌ Прокси НЕ НАЙДЕН в PAC файле ❌❌❌")
                Timber.e("$TAG: Размер PAC: ${pacContent.length} байт")
                Result.failure(Exception("Прокси не найден в PAC файле"))
            }
            
        } catch (e: Exception) {
            Timber.e(e, "$TAG: ❌ Ошибка парсинга PAC файла")
            Result.failure(e)
        }
    }
    
    /**
     * Загружает и парсит PAC файл в одной операции.
     * 
     * @param backupConfig Конфигурация резервного сервера
     * @return Result с настройками прокси или ошибкой
     */
    suspend fun loadAndParsePacFile(backupConfig: BackupServerConfig): Result<ProxyConfig> {
        return try {
            Timber.d("$TAG: ==========================================")
            Timber.d("$TAG: ЗАГРУЗКА И ПАРСИНГ PAC")
            Timber.d("$TAG: URL: ${backupConfig.serverUrl}")
            Timber.d("$TAG: ==========================================")
            
            // Шаг 1: Загружаем PAC файл
            val pacContentResult = loadPacFile(backupConfig)
            
            // A load failure is returned with its original exception, and the parse step is
            // skipped.
            if (pacContentResult.isFailure) {
                Timber.e("$TAG: ❌ Шаг 1 ПРОВАЛИЛСЯ: не удалось загрузить PAC файл")
                return Result.failure(pacContentResult.exceptionOrNull() ?: Exception("Не удалось загрузить PAC"))
            }
            
            // getOrThrow cannot throw here, because the failure case has already returned above.
            val pacContent = pacContentResult.getOrThrow()
            Timber.d("$TAG: ✅ Шаг 1 УСПЕШЕН: PAC файл загружен (${pacContent.length} байт)")
            
            // Шаг 2: Парсим PAC файл
            val parseResult = parsePacFile(pacContent)
            
            if (parseResult.isFailure) {
                Timber.e("$TAG: ❌ Шаг 2 ПРОВАЛИЛСЯ: не удалось распарсить PAC файл")
                // The parse failure is returned unchanged, keeping messages like an invalid port
                // or a missing proxy.
                return parseResult
            }
            
            val proxyConfig = parseResult.getOrThrow()
            Timber.d("$TAG: ✅ Шаг 2 УСПЕШЕН: прокси извлечён (***скрыто***:${proxyConfig.proxyPort})")
            Timber.d("$TAG: ==========================================")
            Timber.d("$TAG: ИТОГ: Прокси ***скрыто***:${proxyConfig.proxyPort}")
            Timber.d("$TAG: ==========================================")
            
            Result.success(proxyConfig)
            
        } catch (e: Exception) {
            Timber.e(e, "$TAG: ❌❌❌ КРИТИЧЕСКАЯ ОШИБКА загрузки/парсинга PAC ❌❌❌")
            Result.failure(e)
        }
    }
    
    /**
     * Проверяет доступность резервного сервера (быстрый HEAD запрос).
     * 
     * @param serverUrl URL сервера для проверки
     * @return true если сервер доступен
     */
    suspend fun checkServerAvailability(serverUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Uses fixed 5-second timeouts, independent of any BackupServerConfig values.
            val client = okHttpClient.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url(serverUrl)
                .head()
                .build()
            
            val response = client.newCall(request).execute()
            // Only 2xx counts as available, so a server that answers HEAD with 405 is reported
            // unavailable even if a GET would succeed.
            val available = response.isSuccessful
            response.close()
            
            Timber.d("$TAG: Сервер $serverUrl ${if (available) "доступен" else "недоступен"}")
            available
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка проверки доступности сервера $serverUrl")
            // Any exception, including a malformed URL or a timeout, is reported as plain
            // unavailability.
            false
        }
    }
}
