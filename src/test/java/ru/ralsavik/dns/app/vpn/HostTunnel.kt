package ru.ralsavik.dns.app.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * Туннель хоста для тестов: у Robolectric нет VpnService.Builder.establish(). Здесь он отдаёт
 * дескриптор файла, в который тест дописывает пакеты «от приложений» и из которого читает то,
 * что сервис записал в туннель. Файл не делит пакеты, поэтому следующий пакет тест пишет только
 * после ответа на предыдущий.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val routes = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    // Строковые варианты фреймворка разбирают адрес методом, которого нет в JVM
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    // Как обещает API: пакет, которого нет на устройстве, — NameNotFoundException
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder.also { disallowed += packageName }
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        val tunnel = HostTunnel(file, routes, disallowed)
        HostTunnel.current = tunnel
        val raf = RandomAccessFile(file, "rw")
        // close() фреймворка не может закрыть дескриптор через закрытые поля FileDescriptor
        return object : ParcelFileDescriptor(raf.fd) {
            override fun close() {
                tunnel.closed = true
                raf.close()
                runCatching { super.close() }
            }
        }
    }
}

/**
 * protect(DatagramSocket) фреймворка берёт дескриптор методом, которого нет в JVM; петлевой
 * сокет хоста и так идёт мимо туннеля.
 */
@Implements(VpnService::class)
class ShadowHostVpnService : ShadowVpnService() {

    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

class HostTunnel(private val file: File, val routes: List<String>, val disallowed: List<String>) {

    private var readOffset = 0L

    /** Сервис закрыл дескриптор туннеля. */
    @Volatile
    var closed = false

    /** Пакет от приложения: дописывается в конец туннеля. */
    fun send(packet: ByteArray) {
        // Конец пакета, а не длина файла: сервис может успеть дописать ответ раньше
        readOffset = RandomAccessFile(file, "rw").use { it.seek(it.length()); it.write(packet); it.filePointer }
    }

    /** Байты, которые сервис записал в туннель после последнего пакета (пусто, если нет). */
    fun receive(timeoutMs: Long = 5000): ByteArray {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (file.length() <= readOffset && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(50)
        val bytes = RandomAccessFile(file, "r").use { raf ->
            ByteArray((raf.length() - readOffset).toInt()).also { raf.seek(readOffset); raf.readFully(it) }
        }
        readOffset += bytes.size
        return bytes
    }

    companion object {
        @Volatile
        var current: HostTunnel? = null
    }
}

/** DNS-сервер на 127.0.0.1: на каждый запрос отвечает A-записью [ip]. */
class LocalDnsServer(private val ip: String) : Closeable {

    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    val queries = AtomicInteger()

    /** Ответ на следующий запрос сервер придерживает до [release], как медленный сервер. */
    @Volatile
    var holdNext = false
    @Volatile
    private var held: DatagramPacket? = null

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                runCatching {
                    val request = DatagramPacket(buffer, buffer.size)
                    socket.receive(request)
                    queries.incrementAndGet()
                    val answer = Packets.dnsAnswer(buffer.copyOf(request.length), ip)
                    val reply = DatagramPacket(answer, answer.size, request.socketAddress)
                    if (holdNext) held = reply.also { holdNext = false } else socket.send(reply)
                }
            }
        }
    }

    /** Отправляет придержанный ответ. */
    fun release() = socket.send(held!!)

    /** Делает сервер DNS-сервером приложения (его системные свойства адреса и порта) до [close]. */
    fun serveApp() {
        System.setProperty("ru.ralsavik.dns.app.dns_server", "127.0.0.1")
        System.setProperty("ru.ralsavik.dns.app.dns_port", port.toString())
    }

    override fun close() {
        socket.close()
        System.clearProperty("ru.ralsavik.dns.app.dns_server")
        System.clearProperty("ru.ralsavik.dns.app.dns_port")
    }
}

/** Пакеты IPv4/IPv6, UDP, TCP и DNS-сообщения для туннеля. */
object Packets {

    /** IPv4 с заголовком 20 байт и верной контрольной суммой. */
    fun ipv4(protocol: Int, src: String, dst: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(20 + body.size)
            .put(0x45).put(0).putShort((20 + body.size).toShort()).putInt(0)
            .put(64).put(protocol.toByte()).putShort(0)
            .put(InetAddress.getByName(src).address).put(InetAddress.getByName(dst).address)
            .put(body).array()
            .also { putChecksum(it) }

    fun ipv6Udp(src: String, dst: String, udp: ByteArray): ByteArray =
        ByteBuffer.allocate(40 + udp.size)
            .putInt(0x60000000).putShort(udp.size.toShort()).put(17).put(64)
            .put(InetAddress.getByName(src).address).put(InetAddress.getByName(dst).address)
            .put(udp).array()

    fun udp(srcPort: Int, dstPort: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + data.size)
            .putShort(srcPort.toShort()).putShort(dstPort.toShort())
            .putShort((8 + data.size).toShort()).putShort(0).put(data).array()

    fun dnsQuery(id: Int, name: String): ByteArray {
        val buffer = ByteBuffer.allocate(512).putShort(id.toShort()).putShort(0x0100).putShort(1)
            .putShort(0).putShort(0).putShort(0)
        name.split('.').forEach { buffer.put(it.length.toByte()).put(it.toByteArray()) }
        buffer.put(0).putShort(1).putShort(1)
        return buffer.array().copyOf(buffer.position())
    }

    /** Ответ на [query]: тот же вопрос и одна A-запись со сжатым именем. */
    fun dnsAnswer(query: ByteArray, ip: String): ByteArray =
        ByteBuffer.allocate(query.size + 16).put(query)
            .putShort(0xC00C.toShort()).putShort(1).putShort(1).putInt(60).putShort(4)
            .put(InetAddress.getByName(ip).address).array()
            .also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1 }

    private fun putChecksum(packet: ByteArray) {
        var sum = 0
        for (i in 0 until 20 step 2) sum += ((packet[i].toInt() and 0xFF) shl 8) + (packet[i + 1].toInt() and 0xFF)
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum shr 16)
        packet[10] = (sum.inv() shr 8).toByte()
        packet[11] = sum.inv().toByte()
    }
}
