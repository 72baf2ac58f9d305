/*
 * Runs a device VPN that captures IPv4 DNS queries sent over UDP port 53 through the tunnel. It
 * relays each query's payload to one upstream resolver over a socket kept outside the tunnel, then
 * writes the answer back into the tunnel as a rebuilt IPv4/UDP packet. onStartCommand turns
 * connect and disconnect intents into calls on AdGuardVpnController or stopVpn. startVpn builds
 * the interface in configureVpn, opens the upstream socket, marks the service running and then
 * starts the read loop in handlePackets. The AtomicBoolean isRunning gates that loop and is
 * cleared by stopVpn, while VpnState.current and isRunningStatic carry the state outside the
 * instance. Start and stop paths end with a state broadcast, and a successful start or any stop
 * also refreshes the quick-settings tile.
 */
package ru.ralsavik.dns.app.vpn.adguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.system.OsConstants

import androidx.core.app.NotificationCompat

import dagger.hilt.android.AndroidEntryPoint

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.vpn.RalsavikVpnTileService

import timber.log.Timber

@AndroidEntryPoint(VpnService::class)
class AdGuardDnsVpnService : Hilt_AdGuardDnsVpnService() {

    companion object {
        private const val TAG = "AdGuardDnsVpnService"
        private const val NOTIFICATION_CHANNEL_ID = "AdGuardDnsVpnServiceChannel"

        // The upstream resolver. The system properties ru.ralsavik.dns.app.dns_server and
        // ru.ralsavik.dns.app.dns_port replace it, read on each use (runs and tests: 127.0.0.1).
        private val DNS_SERVER: String get() = System.getProperty("ru.ralsavik.dns.app.dns_server", "94.131.119.22")
        private val DNS_PORT: Int get() = System.getProperty("ru.ralsavik.dns.app.dns_port", "53").toInt()

        /**
         * Size of the reused tunnel read buffer and of each upstream answer buffer; a datagram
         * longer than this is cut to fit when received.
         */
        private const val MAX_PACKET_SIZE = 4096
        private const val VPN_MTU_DEFAULT = 1500
        /**
         * Chosen by getSuitableMtu for the manufacturers it matches; every other device gets
         * VPN_MTU_DEFAULT.
         */
        private const val VPN_MTU_REDUCED = 1280

        const val VPN_MODE_ALL_APPS        = 0
        const val VPN_MODE_SELECTED_APPS   = 1
        const val VPN_MODE_EXCLUDE_APPS    = 2

        const val ACTION_VPN_STATE_CHANGED = "ru.ralsavik.dns.app.vpn.STATE_CHANGED"
        const val ACTION_CONNECT    = "ru.ralsavik.dns.app.vpn.CONNECT"
        const val ACTION_DISCONNECT = "ru.ralsavik.dns.app.vpn.DISCONNECT"

        const val EXTRA_TARGET_APPS = "ru.ralsavik.dns.app.vpn.TARGET_APPS"
        private const val NOTIFICATION_ID = 1

        const val ERROR_NOTIFICATION_ID = 2
        const val ERROR_NOTIFICATION_CHANNEL_ID = "vpn_error_notification_channel"

        /**
         * Companion copy of the instance flag, so isRunning() can be answered without a service
         * instance; it is set and cleared alongside isRunning in startVpn and stopVpn.
         */
        var isRunningStatic: Boolean = false
        fun isRunning(): Boolean = isRunningStatic

        private const val SYSTEM_ACTION_VPN = "android.net.VpnService"

        init {
            try {
                // Runs once, when the companion is first initialized; it writes the key into this
                // process's Java system properties, and a failure is only logged.
                System.setProperty("persist.sys.private_dns_mode", "off")
                Timber.d("Попытка отключения Private DNS через системное свойство")
            } catch (e: Exception) {
                Timber.e(e, "Не удалось отключить Private DNS")
            }
        }
    }

    /**
     * SupervisorJob keeps one failing child, such as a single query, from cancelling the packet
     * loop or other queries; onDestroy cancels the whole scope.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * IO dispatcher because the tunnel read and each upstream receive block their thread.
     */
    private val serviceScope  = CoroutineScope(Dispatchers.IO + supervisorJob)

    @Inject lateinit var settingsRepository: SettingsRepository

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Gates the read loop in handlePackets and silences its error reporting once stopVpn has
     * cleared it.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Opened by setupDnsSocket; forwardDnsPacket uses it only as a presence check and as the
     * source of the timeout, so while it is null every query is dropped.
     */
    private var dnsSocket: DatagramSocket? = null
    /**
     * Counts queries whose answer was written back into the tunnel; shown in the notification
     * text.
     */
    private val dnsRequestsHandled = AtomicInteger(0)

    private val errorCount = AtomicInteger(0)
    private val packetsProcessed = AtomicInteger(0)

    override fun onCreate() {
        super.onCreate()
        Timber.d("AdGuard DNS VPN Service: onCreate")
        // The channel has to exist before startVpn posts the foreground notification on it.
        setupNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("AdGuardDnsVpnService: onStartCommand $intent")

        if (intent == null) {
            // Системный перезапуск (START_STICKY) — поднимаем VPN если он был активен до убийства
            serviceScope.launch {
                try {
                    // Reads the saved setting; a reconnect happens only if it is on and this
                    // instance is not already running.
                    val savedState = runBlocking { settingsRepository.getDnsOverVpnEnabledSuspend() }
                    if (savedState && !isRunning.get()) {
                        Timber.i("System restart: auto-reconnect DNS VPN after kill")
                        AdGuardVpnController.connectOrUpdate(this@AdGuardDnsVpnService)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to auto-reconnect after system restart: ${e.message}")
                }
            }
            // Staying sticky lets a later kill lead to another restart with a null intent.
            return START_STICKY
        }

        val currentState = VpnState.current
        Timber.d("Текущее состояние VPN: $currentState")

        when (intent.action) {
            ACTION_CONNECT -> {
                // Checks the shared state rather than isRunning, because startVpn sets the flag
                // only after the interface is built.
                if (currentState == VpnState.CONNECTED || currentState == VpnState.CONNECTING) {
                    Timber.d("VPN уже запущен или запускается. Пропускаем запуск.")
                    return START_STICKY
                }
                try {
                    Timber.d("Запуск VPN-сервиса")
                    AdGuardVpnController.connectOrUpdate(this)
                } catch (e: Exception) {
                    val message = "Ошибка при запуске VPN: ${e.message}"
                    Timber.e(e, message)
                    showErrorNotification(message)
                    // A failed connect asks the system not to restart the service.
                    return START_NOT_STICKY
                }
            }
            ACTION_DISCONNECT -> {
                // Reached from the notification's disconnect action as well; the service stops and
                // asks not to be restarted.
                stopVpn()
                return START_NOT_STICKY
            }
            else -> Timber.w("Unknown action: ${intent.action}")
        }

        return START_STICKY
    }

    internal fun startVpn(targetApps: ArrayList<String>?) {
        // Repeat calls while the loop is running are ignored.
        if (isRunning.get()) {
            Timber.d("VPN is already running")
            return
        }

        Timber.i("Starting DNS VPN")

        // Foreground is entered at once, before the slower setup runs on the IO thread.
        startForeground(NOTIFICATION_ID, createNotification("VPN подключается..."))

        serviceScope.launch {
            try {
                vpnInterface = configureVpn(targetApps)
                if (vpnInterface != null) {
                    setupDnsSocket()
                    // Set before startPacketHandler, because the read loop checks it on entry and
                    // would exit at once otherwise.
                    isRunning.set(true)
                    isRunningStatic = true

                    VpnState.current = VpnState.CONNECTED
                    updateNotification("VPN активен", "DNS-запросы защищены")
                    
                    updateQuickSettingsTile()
                    sendStateBroadcast()
                    Timber.i("DNS VPN успешно запущен")

                    startPacketHandler()
                } else {
                    Timber.e("Failed to configure VPN")
                    VpnState.current = VpnState.ERROR
                    showErrorNotification("Не удалось настроить VPN")
                    // Failure paths stop the service and broadcast while isRunning is still false.
                    stopSelf()
                    sendStateBroadcast()
                }
            } catch (e: Exception) {
                Timber.e(e, "Error starting VPN: ${e.message}")
                VpnState.current = VpnState.ERROR
                showErrorNotification("Ошибка запуска VPN: ${e.message}")
                stopSelf()
                sendStateBroadcast()
            }
        }
    }

    private fun configureVpn(targetApps: ArrayList<String>?): ParcelFileDescriptor? {
        try {
            Timber.d("Configuring VPN for DNS protection")

            // The tunnel has one IPv4 host address and advertises DNS_SERVER as its resolver;
            // blocking mode makes each read in handlePackets wait until a packet arrives.
            val builder = Builder()
                .setSession("Ralsavik DNS VPN")
                .addAddress("10.0.0.2", 32)
                .addDnsServer(DNS_SERVER)
                .setMtu(getSuitableMtu())
                .allowFamily(OsConstants.AF_INET)
                .setBlocking(true)

            // On Q and later the network is marked unmetered and apps may bypass the tunnel. A TCP
            // connection to the upstream is also opened with a 3000 ms timeout, protected and
            // closed; any failure there is only logged, and setup goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
                builder.allowBypass()

                try {
                    val tempSocket = Socket()
                    tempSocket.connect(InetSocketAddress(DNS_SERVER, DNS_PORT), 3000)
                    protect(tempSocket)
                    tempSocket.close()
                    Timber.d("DNS сокет защищен от Private DNS")
                } catch (e: Exception) {
                    Timber.e(e, "Не удалось защитить DNS сокет: ${e.message}")
                }
            }

            if (isIpv6Supported()) {
                // Added only when some interface already has a non-loopback IPv6 address, so the
                // IPv6 routes below have an address on the tunnel.
                builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)
            }

            // Tapping the system's VPN entry opens MainActivity.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.setConfigureIntent(pendingIntent)

            addDnsBlockingRoutes(builder)

            // Добавляем выбранные приложения в VPN
            if (!targetApps.isNullOrEmpty()) {
                targetApps.forEach {
                    try {
                        builder.addAllowedApplication(it)
                    } catch (e: Exception) {
                        Timber.e(e, "Ошибка при добавлении приложения $it в список разрешенных")
                    }
                }
            }

            // Исключаем само приложение из VPN
            try {
                // Keeps this app's own traffic out of the tunnel; a failure is logged and setup
                // continues.
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при исключении приложения $packageName из VPN")
            }

            // establish returns the tunnel descriptor; null from it or from the catch below sends
            // startVpn down its failure path.
            return builder.establish()
        } catch (e: Exception) {
            Timber.e(e, "Error configuring VPN: ${e.message}")
            return null
        }
    }

    /**
     * Only destinations covered by a route enter the tunnel. These sixteen host routes, eight IPv4
     * /32 and eight IPv6 /128, are the only routes this code adds, so traffic to these addresses
     * is what handlePackets reads.
     */
    private fun addDnsBlockingRoutes(builder: Builder) {
        builder.addRoute("8.8.8.8", 32)
        builder.addRoute("8.8.4.4", 32)
        builder.addRoute("1.1.1.1", 32)
        builder.addRoute("1.0.0.1", 32)
        builder.addRoute("208.67.222.222", 32)
        builder.addRoute("208.67.220.220", 32)
        builder.addRoute("9.9.9.9", 32)
        builder.addRoute("149.112.112.112", 32)
        builder.addRoute("2001:4860:4860::8888", 128)
        builder.addRoute("2001:4860:4860::8844", 128)
        builder.addRoute("2606:4700:4700::1111", 128)
        builder.addRoute("2606:4700:4700::1001", 128)
        builder.addRoute("2620:119:35::35", 128)
        builder.addRoute("2620:119:53::53", 128)
        builder.addRoute("2620:fe::fe", 128)
        builder.addRoute("2620:fe::9", 128)
    }

    private fun setupDnsSocket() {
        try {
            // Any earlier socket is closed first, so repeated setup does not leave one open.
            dnsSocket?.close()
            val socket = DatagramSocket()
            // A failure to create or connect leaves dnsSocket null through the catch below.
            socket.connect(InetSocketAddress(DNS_SERVER, DNS_PORT))
            // This 5000 ms timeout is copied to each per-query socket in forwardDnsPacket.
            socket.soTimeout = 5000
            try {
                // protect returns false when the socket could not be kept off the tunnel; the
                // socket is stored anyway.
                if (!protect(socket)) {
                    Timber.w("Не удалось исключить DNS сокет из VPN маршрута")
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка protect() для DNS сокета: ${e.message}")
            }
            dnsSocket = socket
            Timber.d("DNS сокет настроен на $DNS_SERVER:$DNS_PORT")
        } catch (e: Exception) {
            Timber.e(e, "Не удалось создать DNS сокет: ${e.message}")
            dnsSocket = null
        }
    }

    private fun getSuitableMtu(): Int {
        // Case-insensitive substring match on Build.MANUFACTURER: a matching manufacturer gets
        // 1280, any other gets 1500.
        return if (isSamsungDevice() || isKnownProblematicDevice()) {
            Timber.d("Using reduced MTU ($VPN_MTU_REDUCED) for Samsung/problematic device")
            VPN_MTU_REDUCED
        } else {
            Timber.d("Using standard MTU ($VPN_MTU_DEFAULT)")
            VPN_MTU_DEFAULT
        }
    }

    private fun isIpv6Supported(): Boolean {
        try {
            // Any interface counts, link-local included, once it has a non-loopback Inet6Address;
            // an exception counts as no support.
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet6Address) {
                        return true
                    }
                }
            }
            return false
        } catch (e: Exception) {
            Timber.e(e, "Error checking IPv6 support: ${e.message}")
            return false
        }
    }

    private fun isSamsungDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        return manufacturer.contains("samsung")
    }

    private fun isKnownProblematicDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        return manufacturer.contains("huawei") ||
                manufacturer.contains("honor") ||
                manufacturer.contains("xiaomi") ||
                manufacturer.contains("redmi")
    }

    private fun startPacketHandler() {
        // The blocking loop gets its own coroutine so startVpn's coroutine can finish.
        serviceScope.launch {
            try {
                handlePackets()
            } catch (e: Exception) {
                // After stopVpn closes the descriptor, the loop's streams fail; with isRunning
                // cleared, those errors are dropped without a notification.
                if (isRunning.get()) {
                    Timber.e(e, "Error in packet handler: ${e.message}")
                    showErrorNotification("Ошибка обработки пакетов: ${e.message}")
                }
            }
        }
    }

    private suspend fun handlePackets() {
        // Requires vpnInterface as set by startVpn; both streams share one descriptor, one reading
        // packets from apps and one handing packets back to them.
        val vpnInput = FileInputStream(vpnInterface!!.fileDescriptor)
        val vpnOutput = FileOutputStream(vpnInterface!!.fileDescriptor)
        // One buffer is reused for every read, and each read returns at most one packet.
        val packet = ByteArray(MAX_PACKET_SIZE)

        try {
            Timber.i("Starting VPN packet handler")
            while (isRunning.get()) {
                try {
                    val length = vpnInput.read(packet)
                    if (length > 0) {
                        // The copy is needed because the next read overwrites the buffer while a
                        // query coroutine may still be using this packet.
                        val packetData = packet.copyOfRange(0, length)

                        // A query waits for its answer in its own coroutine, so the loop goes on
                        // reading the tunnel meanwhile.
                        if (isDnsPacket(packetData)) serviceScope.launch {
                            val sent = forwardDnsPacket(packetData, length, vpnOutput)
                            if (sent) {
                                dnsRequestsHandled.incrementAndGet()
                                updateNotification("VPN активен", "DNS-запросы защищены")
                            }
                        } else {
                            try {
                                // Packets that are not DNS queries are written back into the
                                // tunnel unchanged.
                                vpnOutput.write(packetData, 0, length)
                            } catch (e: IOException) {
                                Timber.e(e, "Error writing non-DNS packet")
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Read errors are logged while running and the loop tries again; once stopped,
                    // the loop condition ends it.
                    if (isRunning.get()) {
                        Timber.e(e, "Error reading from VPN interface")
                    }
                }
            }
        } finally {
            try {
                // The streams are closed however the loop ends.
                vpnInput.close()
                vpnOutput.close()
            } catch (e: IOException) {
                Timber.e(e, "Error closing streams: ${e.message}")
            }
        }
    }

    private fun isDnsPacket(packet: ByteArray): Boolean {
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header; shorter packets are never treated
        // as queries.
        if (packet.size < 28) return false
        val ipVersion = (packet[0].toInt() shr 4) and 0xF
        // Only IPv4 is inspected, so IPv6 queries take the non-DNS path.
        if (ipVersion != 4) return false

        // Byte 9 is the IPv4 protocol field, and 17 is UDP.
        val protocol = packet[9].toInt() and 0xFF
        if (protocol != 17) return false

        // Offsets 22 and 23 are bytes 2 and 3 of a UDP header that begins right after a 20-byte
        // IPv4 header, read big-endian; for example 0x00 0x35 gives 53.
        val destPort = ((packet[22].toInt() and 0xFF) shl 8) or (packet[23].toInt() and 0xFF)

        if (destPort == 53) {
            Timber.d("📊 Обнаружен DNS-запрос (порт 53), всего: ${dnsRequestsHandled.get()}")
            return true
        }
        return false
    }

    private fun forwardDnsPacket(packet: ByteArray, length: Int, vpnOutputStream: FileOutputStream): Boolean {
        // Without an upstream socket from setupDnsSocket, the query is dropped.
        val socket = dnsSocket ?: return false

        // The low nibble of byte 0 counts 32-bit words; 0x45 gives 5 * 4 = 20 bytes.
        val ipHeaderLength = (packet[0].toInt() and 0x0F) * 4
        if (ipHeaderLength < 20 || length < ipHeaderLength + 8) {
            return false
        }

        val dnsPayloadOffset = ipHeaderLength + 8
        // For example, a 60-byte packet with a 20-byte header has its DNS message at offset 28,
        // and that message is 32 bytes long.
        val dnsPayloadLength = length - dnsPayloadOffset
        if (dnsPayloadLength <= 0) {
            return false
        }

        val dnsPayload = packet.copyOfRange(dnsPayloadOffset, length)

        // Each query has its own protected socket, so queries in flight do not wait for one another
        // and an answer that comes after its query timed out is not taken for a later query's.
        val querySocket = DatagramSocket().apply { soTimeout = socket.soTimeout; protect(this) }
        return try {
            val responseBuffer = ByteArray(MAX_PACKET_SIZE)
            val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)

            // DNS_SERVER and DNS_PORT are read again on each send, so a property changed since
            // setup takes effect here.
            querySocket.send(
                DatagramPacket(
                    dnsPayload,
                    dnsPayload.size,
                    InetSocketAddress(DNS_SERVER, DNS_PORT)
                )
            )
            // Blocks until a datagram arrives or the timeout passes; a timeout throws, and the
            // catch returns false, so that query gets no answer in the tunnel.
            querySocket.receive(responsePacket)

            val responsePacketBytes = buildDnsProxyResponse(
                packet = packet,
                ipHeaderLength = ipHeaderLength,
                responsePayload = responseBuffer,
                payloadLength = responsePacket.length
            ) ?: return false

            // Several query coroutines may write to this stream; each write carries one whole
            // packet.
            vpnOutputStream.write(responsePacketBytes, 0, responsePacketBytes.size)
            true
        } catch (e: Exception) {
            Timber.e(e, "Ошибка пересылки DNS-запроса: ${e.message}")
            false
        } finally {
            // The per-query socket is closed on every path.
            querySocket.close()
        }
    }

    private fun buildDnsProxyResponse(
        packet: ByteArray,
        ipHeaderLength: Int,
        responsePayload: ByteArray,
        payloadLength: Int
    ): ByteArray? {
        // An empty answer builds nothing, and the caller reports the query as not sent.
        if (payloadLength <= 0) return null

        // For a 100-byte answer and a 20-byte header, udpLength is 108 and totalLength is 128,
        // written as 0x00 0x80 into bytes 2 and 3.
        val udpLength = 8 + payloadLength
        val totalLength = ipHeaderLength + udpLength
        val response = ByteArray(totalLength)

        // The query's header is reused, options included, so fields such as TTL and identification
        // carry over unchanged.
        System.arraycopy(packet, 0, response, 0, ipHeaderLength)
        putShort(response, 2, totalLength)

        // Bytes 12 to 15 and 16 to 19 are the source and destination addresses; swapping them
        // sends the answer to the app from the address it queried, not from DNS_SERVER.
        for (i in 0 until 4) {
            val sourceAddressIndex = 12 + i
            val destinationAddressIndex = 16 + i
            response[sourceAddressIndex] = packet[destinationAddressIndex]
            response[destinationAddressIndex] = packet[sourceAddressIndex]
        }

        // The checksum field must be zero while the header is summed.
        response[10] = 0
        response[11] = 0
        putShort(response, 10, calculateIpChecksum(response, ipHeaderLength))

        // Ports are swapped the same way, so the reply comes from the port the app queried back to
        // the app's source port.
        response[ipHeaderLength] = packet[ipHeaderLength + 2]
        response[ipHeaderLength + 1] = packet[ipHeaderLength + 3]
        response[ipHeaderLength + 2] = packet[ipHeaderLength]
        response[ipHeaderLength + 3] = packet[ipHeaderLength + 1]

        putShort(response, ipHeaderLength + 4, udpLength)
        // A zero UDP checksum means no checksum, which IPv4 permits.
        response[ipHeaderLength + 6] = 0
        response[ipHeaderLength + 7] = 0

        // Only the received length is copied out of the 4096-byte buffer.
        System.arraycopy(responsePayload, 0, response, ipHeaderLength + 8, payloadLength)
        return response
    }

    /**
     * Writes the low 16 bits big-endian, in network order; 1500 = 0x05DC becomes 0x05, 0xDC.
     */
    private fun putShort(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = (value shr 8).toByte()
        buffer[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * One's-complement sum of the header's 16-bit words, with each carry folded back in, then
     * inverted. headerLength is a multiple of 4, so index + 1 stays inside the header. For
     * example, a running sum of 0x1FFFE folds to 0xFFFF, and a final sum of 0xFFFF gives 0x0000.
     */
    private fun calculateIpChecksum(header: ByteArray, headerLength: Int): Int {
        var sum = 0
        var index = 0
        while (index < headerLength) {
            sum += ((header[index].toInt() and 0xFF) shl 8) + (header[index + 1].toInt() and 0xFF)
            if (sum > 0xFFFF) {
                sum = (sum and 0xFFFF) + 1
            }
            index += 2
        }
        return sum.inv() and 0xFFFF
    }

    /**
     * Closing the interface unblocks the read in the packet handler; a query still waiting for its
     * answer ends at its socket timeout. The tile and broadcast are refreshed in finally, even when
     * stopping fails.
     */
    internal fun stopVpn() {
        Timber.i("Stopping DNS VPN")
        try {
            // Null-safe closes followed by nulling let a repeat call, such as onDestroy after
            // stopSelf, find nothing left to close.
            vpnInterface?.close()
            vpnInterface = null
            dnsSocket?.close()
            dnsSocket = null
            // Clearing the flag ends the read loop and silences the errors that closing the
            // descriptor causes there.
            isRunning.set(false)
            isRunningStatic = false

            VpnState.current = VpnState.DISCONNECTED

            // Removes the ongoing notification before the service stops itself.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            Timber.d("VPN остановлен")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при остановке VPN: ${e.message}")
            // A failure leaves ERROR as the shared state; the finally block still refreshes the
            // tile and broadcasts.
            VpnState.current = VpnState.ERROR
        } finally {
            updateQuickSettingsTile()
            sendStateBroadcast()
        }
    }

    private fun setupNotificationChannel() {
        // Low importance and no badge, for the ongoing status notification.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Ralsavik VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "VPN service notification"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildDisconnectPendingIntent(): PendingIntent {
        val disconnectIntent = Intent(this, AdGuardDnsVpnService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        // Request code 1 keeps this separate from the request-code-0 activity intents; the intent
        // arrives in onStartCommand as ACTION_DISCONNECT, which calls stopVpn.
        return PendingIntent.getService(
            this,
            1,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This ongoing notification is handed to startForeground; updateNotification later replaces it
     * under the same ID.
     */
    private fun createNotification(contentText: String): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val disconnectAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification,
            "Отключить",
            buildDisconnectPendingIntent()
        ).build()

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Ralsavik DNS Protection")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(disconnectAction)
            .setOngoing(true)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification; it is rebuilt after each
     * answered query so the count stays current.
     */
    private fun updateNotification(title: String, content: String) {
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val disconnectAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification,
            "Отключить",
            buildDisconnectPendingIntent()
        ).build()

        // The count line appears only after the first answered query; with 3 answered, a second
        // line ending in 3 is appended.
        val requestsInfo = if (dnsRequestsHandled.get() > 0) {
            "\nОбработано DNS-запросов: ${dnsRequestsHandled.get()}"
        } else {
            ""
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content + requestsInfo)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content + requestsInfo))
            .addAction(disconnectAction)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The high-importance channel is created on each call before posting. ERROR_NOTIFICATION_ID
     * differs from NOTIFICATION_ID, so the status notification stays and each new error replaces
     * the previous one.
     */
    private fun showErrorNotification(errorMessage: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            ERROR_NOTIFICATION_CHANNEL_ID,
            "Ошибки VPN",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления об ошибках в работе VPN"
        }
        notificationManager.createNotificationChannel(channel)

        val builder = NotificationCompat.Builder(this, ERROR_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Ошибка VPN")
            .setContentText(errorMessage)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        notificationManager.notify(ERROR_NOTIFICATION_ID, builder.build())
    }

    /**
     * Asks the system to bind the tile service so it can redraw from the new state; any failure is
     * ignored.
     */
    private fun updateQuickSettingsTile() {
        try {
            TileService.requestListeningState(
                this,
                ComponentName(this, RalsavikVpnTileService::class.java)
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Carries isRunning as the running extra, so it must be sent after the flag has changed;
     * failures are ignored.
     */
    private fun sendStateBroadcast() {
        try {
            val intent = Intent(ACTION_VPN_STATE_CHANGED).apply {
                putExtra("running", isRunning.get())
            }
            sendBroadcast(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * stopVpn closes the descriptor first, because cancelling the scope alone does not unblock a
     * thread stuck in a blocking read.
     */
    override fun onDestroy() {
        Timber.d("AdGuard DNS VPN Service: onDestroy")
        stopVpn()
        serviceScope.cancel()
        super.onDestroy()
    }
}
