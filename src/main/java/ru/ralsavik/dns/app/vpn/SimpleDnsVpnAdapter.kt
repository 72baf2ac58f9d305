package ru.ralsavik.dns.app.vpn

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import timber.log.Timber

/**
 * Простой адаптер для DNS VPN сервиса, использующий DNS-over-HTTPS сервер
 */
class SimpleDnsVpnAdapter(
    private val context: Context,
    private val dohUrl: String = "https://doh.example/dns-query",
    private val dohServerIp: String = "203.0.113.10" // IP сервера DoH
) {
    companion object {
        // Адреса и порты для VPN
        private const val VPN_ADDRESS = "10.0.0.2"
        private const val VPN_ROUTE = "0.0.0.0"
        private const val VPN_DNS = "127.0.0.1"
        private const val MTU = 1500
        
        // Константы для обработки пакетов
        private const val MAX_PACKET_SIZE = 4096
        private const val DNS_PORT = 53
        private const val IP_PROTOCOL_UDP = 17
        private const val IP_PROTOCOL_TCP = 6
        private const val IP4_HEADER_SIZE = 20
        private const val UDP_HEADER_SIZE = 8
    }
    
    // Состояние и управление VPN
    private val isActive = AtomicBoolean(false)
    private var vpnInterface: ParcelFileDescriptor? = null
    private val vpnScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var packetHandlerJob: Job? = null
    
    // Счетчики для статистики
    private val packetsProcessed = AtomicInteger(0)
    private val errorsCount = AtomicInteger(0)
    
    // Клиент для DoH запросов
    private val dohClient by lazy { createDohClient() }
    
    /**
     * Запускает VPN-соединение
     */
    fun start(vpnService: VpnService): Boolean {
        // A second start returns true without reconfiguring or launching another loop.
        if (isActive.get()) {
            Timber.d("VPN уже запущен")
            return true
        }
        
        Timber.i("Запуск простого DNS VPN")
        
        // Настраиваем VPN-интерфейс
        vpnInterface = configureVpn(vpnService)
        if (vpnInterface == null) {
            Timber.e("Не удалось создать VPN-интерфейс")
            return false
        }
        
        // Set before the loop is launched, since the loop ends as soon as it sees the flag false.
        isActive.set(true)

        // Запускаем обработку пакетов
        packetHandlerJob = vpnScope.launch {
            handlePackets()
        }
        
        Timber.i("DNS VPN успешно запущен")
        return true
    }
    
    /**
     * Запускает обработчик пакетов с уже созданным VPN интерфейсом
     */
    fun startWithExistingInterface(vpnService: VpnService, existingInterface: ParcelFileDescriptor?): Boolean {
        if (isActive.get()) {
            Timber.d("VPN уже запущен")
            return true
        }
        
        // Unlike start(), no Builder settings are applied. The read loop works with whatever
        // blocking mode the given descriptor has.
        if (existingInterface == null) {
            Timber.e("Существующий VPN-интерфейс не предоставлен")
            return false
        }
        
        Timber.i("Запуск VPN с существующим интерфейсом")
        
        // Используем существующий интерфейс
        vpnInterface = existingInterface
        isActive.set(true)
        
        // Запускаем обработку пакетов
        packetHandlerJob = vpnScope.launch {
            handlePackets()
        }
        
        Timber.i("VPN успешно запущен с существующим интерфейсом")
        return true
    }
    
    /**
     * Останавливает VPN-соединение
     */
    fun stop() {
        if (!isActive.get()) {
            Timber.d("VPN уже остановлен")
            return
        }
        
        Timber.i("Остановка DNS VPN")
        
        // Отменяем задачи обработки пакетов
        packetHandlerJob?.cancel()
        packetHandlerJob = null
        
        // VPN-интерфейс здесь не закрывается, только обновляем состояние
        isActive.set(false)
        
        Timber.i("DNS VPN остановлен")
    }
    
    /**
     * Проверяет, запущен ли VPN
     */
    fun isRunning(): Boolean {
        return isActive.get()
    }
    
    /**
     * Получает статистику работы VPN
     */
    fun getStats(): Stats {
        return Stats(
            requestsHandled = packetsProcessed.get(),
            errors = errorsCount.get()
        )
    }
    
    /**
     * Настраивает VPN-соединение
     */
    private fun configureVpn(vpnService: VpnService): ParcelFileDescriptor? {
        return try {
            // Only the host routes from addDnsBlockingRoutes are added, so traffic to any other
            // address bypasses the tunnel.
            val builder = vpnService.Builder()
                .setSession("RalsavikVpnDns")
                .addAddress(VPN_ADDRESS, 32)
                .addDnsServer(dohServerIp) // Используем IP-адрес DoH сервера
                .setMtu(MTU)
                .setBlocking(true)
                
            // Добавляем маршруты для DNS-серверов, чтобы перехватывать все DNS-запросы
            addDnsBlockingRoutes(builder)
            
            // establish() returns null when the app is not prepared for VPN or permission was
            // revoked. start() treats null as failure.
            builder.establish()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при настройке VPN")
            null
        }
    }
    
    /**
     * Добавляет маршруты для перехвата DNS-запросов на популярные DNS-серверы
     */
    private fun addDnsBlockingRoutes(builder: VpnService.Builder) {
        // Google DNS
        builder.addRoute("8.8.8.8", 32)
        builder.addRoute("8.8.4.4", 32)
        
        // Cloudflare DNS
        builder.addRoute("1.1.1.1", 32)
        builder.addRoute("1.0.0.1", 32)
        
        // OpenDNS
        builder.addRoute("208.67.222.222", 32)
        builder.addRoute("208.67.220.220", 32)
        
        // Quad9 DNS
        builder.addRoute("9.9.9.9", 32)
        builder.addRoute("149.112.112.112", 32)
        
        // DNS over IPv6
        builder.addRoute("2001:4860:4860::8888", 128)
        builder.addRoute("2001:4860:4860::8844", 128)
        builder.addRoute("2606:4700:4700::1111", 128)
        builder.addRoute("2606:4700:4700::1001", 128)
        builder.addRoute("2620:119:35::35", 128)
        builder.addRoute("2620:119:53::53", 128)
        builder.addRoute("2620:fe::fe", 128)
        builder.addRoute("2620:fe::9", 128)
    }
    
    /**
     * Создает клиент для DoH запросов
     */
    private fun createDohClient(): DnsOverHttps {
        // Each of connect, read and write may take up to 10 seconds, so one lookup can block for
        // tens of seconds.
        val bootstrapClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        
        // Bootstrapping with dohServerIp resolves the DoH host without system DNS.
        // includeIPv6(false) requests only A records, post(true) sends queries as POST, and
        // private-range answers are kept.
        return DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(dohUrl.toHttpUrl())
            .bootstrapDnsHosts(InetAddress.getByName(dohServerIp))
            .includeIPv6(false)
            .post(true)
            .resolvePrivateAddresses(true)
            .build()
    }
    
    /**
     * Читает пакеты из VPN-интерфейса и записывает их обратно в интерфейс
     */
    private suspend fun handlePackets() {
        val inputStream = FileInputStream(vpnInterface?.fileDescriptor)
        val outputStream = FileOutputStream(vpnInterface?.fileDescriptor)
        // 4096 exceeds the 1500-byte MTU, so one read holds a whole packet from an interface
        // configured here.
        val buffer = ByteBuffer.allocate(MAX_PACKET_SIZE)
        var bytesRead: Int
        
        try {
            while (isActive.get()) {
                // Очищаем буфер для следующего чтения
                buffer.clear()
                
                // Читаем пакет из TUN интерфейса
                try {
                    // On an interface from configureVpn, setBlocking(true) makes this read wait
                    // for a packet instead of returning 0.
                    bytesRead = inputStream.read(buffer.array(), 0, buffer.capacity())
                } catch (e: Exception) {
                    // After stop() clears the flag, a failing read ends the loop without logging.
                    // Otherwise it waits 100 ms and retries indefinitely.
                    if (!isActive.get()) break
                    Timber.e(e, "Ошибка при чтении пакета")
                    delay(100) // Небольшая пауза перед повторной попыткой
                    continue
                }
                
                // A read of 0 and an end-of-stream -1 are treated alike: wait 10 ms and read
                // again.
                if (bytesRead <= 0) {
                    delay(10) // Нет данных для обработки, ждем немного
                    continue
                }
                
                // Reading into array() leaves position and limit untouched, so the limit is set by
                // hand. Parsing and the fallback write then see only the bytesRead bytes of this
                // packet.
                buffer.limit(bytesRead)
                
                // Обрабатываем пакет
                val handled = processDnsPacket(buffer, outputStream)
                
                // False covers packets shorter than 28 bytes, non-IPv4 packets, protocols other
                // than UDP and TCP, UDP to any port but 53, and parse exceptions. Those bytes are
                // written back unchanged here.
                if (!handled) {
                    // Если пакет не обработан, просто передаем его дальше
                    buffer.position(0)
                    outputStream.write(buffer.array(), 0, buffer.limit())
                }
                
                // Небольшая пауза для снижения нагрузки на CPU
                delay(1)
            }
        } catch (ce: CancellationException) {
            // kotlinx's CancellationException is an alias of this class, so cancelling the job
            // from stop() lands here, usually from one of the delay() calls.
            Timber.d("Обработка пакетов отменена")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка в цикле обработки пакетов")
        } finally {
            try {
                inputStream.close()
                outputStream.close()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при закрытии потоков VPN")
            }
        }
    }
    
    /**
     * Обрабатывает пакет: UDP DNS-запросы и TCP-пакеты записываются обратно в интерфейс
     */
    private fun processDnsPacket(packet: ByteBuffer, vpnOutput: FileOutputStream): Boolean {
        try {
            // Базовая проверка размера - должен быть как минимум с заголовком IPv4
            if (packet.limit() < IP4_HEADER_SIZE) return false
            
            // Проверяем версию IP (должна быть 4 для IPv4)
            val version = (packet.get(0).toInt() shr 4) and 0x0F
            // For example, first byte 0x45 shifts down to version 4.
            if (version != 4) return false // Пока поддерживаем только IPv4
            
            // Определяем протокол (UDP или TCP)
            val protocol = packet.get(9).toInt() and 0xFF
            // Byte 9 of an IPv4 header is the protocol number.
            if (protocol != IP_PROTOCOL_UDP && protocol != IP_PROTOCOL_TCP) return false
            
            // Пакет должен вмещать заголовки IPv4 и UDP
            if (packet.limit() < IP4_HEADER_SIZE + UDP_HEADER_SIZE) return false
            
            // The low nibble of byte 0 counts 32-bit words, so 0x45 gives a 20-byte header and
            // 0x46 gives 24. If options push the port fields past the limit, get() throws. The
            // catch below then counts an error and returns false.
            val ipHeaderLen = (packet.get(0).toInt() and 0x0F) * 4
            
            // Порты источника и назначения
            val sourcePort = ((packet.get(ipHeaderLen).toInt() and 0xFF) shl 8) or
                             (packet.get(ipHeaderLen + 1).toInt() and 0xFF)
            
            val destPort = ((packet.get(ipHeaderLen + 2).toInt() and 0xFF) shl 8) or
                           (packet.get(ipHeaderLen + 3).toInt() and 0xFF)
            
            // Only UDP to destination port 53 increments packetsProcessed. TCP packets are written
            // back below but are not counted.
            if (protocol == IP_PROTOCOL_UDP && destPort == DNS_PORT) {
                // Логируем информацию о пакете
                val sourceIp = getIpAddress(packet, 12)
                val destIp = getIpAddress(packet, 16)
                
                Timber.d("Перехвачен DNS-запрос от $sourceIp:$sourcePort к $destIp:$destPort")
                
                // Записываем пакет обратно в интерфейс
                packetsProcessed.incrementAndGet()
                packet.position(0)
                vpnOutput.write(packet.array(), 0, packet.limit())
                
                return true
            }
            
            if (protocol == IP_PROTOCOL_TCP) {
                // Записываем TCP-пакет обратно в интерфейс
                packet.position(0)
                vpnOutput.write(packet.array(), 0, packet.limit())
                
                return true
            }
            
            // Пакет не является DNS запросом
            return false
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при обработке пакета")
            errorsCount.incrementAndGet()
            return false
        }
    }
    
    /**
     * Получает IP адрес в виде строки из ByteBuffer начиная с указанной позиции
     */
    private fun getIpAddress(packet: ByteBuffer, offset: Int): String {
        // Masking with 0xFF undoes Kotlin's signed bytes, so byte -64 prints as 192 rather than
        // -64.
        return "${packet.get(offset).toInt() and 0xFF}." +
               "${packet.get(offset + 1).toInt() and 0xFF}." +
               "${packet.get(offset + 2).toInt() and 0xFF}." +
               "${packet.get(offset + 3).toInt() and 0xFF}"
    }
    
    /**
     * Класс для хранения статистики работы VPN
     */
    data class Stats(
        val requestsHandled: Int,
        val errors: Int
    )
    
    /**
     * Проверяет доступность DoH сервера
     */
    suspend fun checkDohAvailability(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Пробуем разрешить доменное имя с помощью DoH
            val lookupResult = dohClient.lookup("doh.example")
            // A successful lookup with no addresses also counts as unavailable.
            !lookupResult.isEmpty()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке доступности DoH")
            false
        }
    }
}
