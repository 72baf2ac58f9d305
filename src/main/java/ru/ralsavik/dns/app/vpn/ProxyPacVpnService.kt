/*
 * Runs a VPN service that starts a local HTTP proxy from a ProxyConfig and its PAC rules, then
 * sets up a VPN interface that routes all IPv4 traffic and advertises that proxy. Start and stop
 * arrive as intents. startVpn launches one coroutine that parses the PAC script, starts
 * LocalHttpProxyServer, waits, calls configureVpn and then stays in handlePackets for the whole
 * session. That coroutine shares running, vpnInterface and localProxy with stopVpn, onDestroy and
 * onRevoke on the main thread, which end the session by clearing the flag and closing the
 * interface.
 */
package ru.ralsavik.dns.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.ProxyConfig
import ru.ralsavik.dns.app.data.network.PacParser
import timber.log.Timber

/**
 * The annotation argument names the real base class; the generated Hilt_ProxyPacVpnService extends
 * it, which is why Builder and onRevoke are available here.
 */
@AndroidEntryPoint(VpnService::class)
class ProxyPacVpnService : Hilt_ProxyPacVpnService() {

    companion object {
        private const val TAG = "ProxyPacVpnService"
        /**
         * startForeground and updateNotification both use this ID, so the later notify call
         * replaces the foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2001
        private const val CHANNEL_ID = "proxy_pac_vpn_channel"

        /**
         * onStartCommand matches these action strings, and the notification's disconnect button
         * sends ACTION_STOP.
         */
        const val ACTION_START = "ru.ralsavik.dns.app.vpn.ACTION_START_PROXY_PAC"
        const val ACTION_STOP = "ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC"
        const val EXTRA_PROXY_CONFIG = "proxy_config"

        private const val VPN_MTU = 1500
        /**
         * This read buffer is larger than VPN_MTU, so one read can hold any packet the interface
         * delivers at that MTU.
         */
        private const val MAX_PACKET_SIZE = 4096
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * the blocking reads in handlePackets; the scope lasts until onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * The flag is atomic because the setup coroutine sets it on an IO thread and stopVpn clears it
     * on the main thread; handlePackets polls it to decide whether to keep looping.
     */
    private val running = AtomicBoolean(false)

    private var localProxy: LocalHttpProxyServer? = null
    private var setupJob: Job? = null

    /**
     * These are regexes from PacParser. They are replaced only when the incoming PAC script is not
     * blank; otherwise the current list, which is empty on a fresh instance, is passed to the
     * proxy.
     */
    private var pacPatterns: List<Regex> = emptyList()

    override fun onCreate() {
        super.onCreate()
        Timber.d("$TAG: onCreate()")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("$TAG: onStartCommand() - action: ${intent?.action}")

        when (intent?.action) {
            ACTION_START -> {
                // A malformed parcel can make extraction throw; the catch turns that into null, so
                // it takes the same path as a missing extra.
                val proxyConfig = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The typed overload exists from API 33; older releases use the deprecated
                        // untyped call.
                        intent.getParcelableExtra(EXTRA_PROXY_CONFIG, ProxyConfig::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(EXTRA_PROXY_CONFIG)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "$TAG: Ошибка извлечения ProxyConfig")
                    null
                }
                if (proxyConfig != null) {
                    Timber.d("$TAG: Запуск с прокси: ***скрыто***:${proxyConfig.proxyPort}")
                    startVpn(proxyConfig)
                } else {
                    Timber.e("$TAG: ProxyConfig отсутствует")
                    // Without a config nothing can start, so the service ends itself rather than
                    // staying idle.
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                Timber.d("$TAG: Остановка")
                stopVpn()
                stopSelf()
            }
            else -> {
                // A null intent also lands here, which happens when the system restarts the sticky
                // service after killing it; such a restart only logs and does not bring the VPN
                // back.
                Timber.w("$TAG: Неизвестная команда: ${intent?.action}")
            }
        }

        // START_STICKY asks the system to recreate the service if its process is killed, without
        // redelivering the last intent.
        return START_STICKY
    }

    private fun startVpn(proxyConfig: ProxyConfig) {
        // running becomes true only after the interface is established, so this check covers a
        // session that is already forwarding packets; setupJob covers one still being set up.
        if (running.get() || setupJob?.isActive == true) {
            Timber.w("$TAG: VPN уже запущен")
            return
        }

        Timber.i("$TAG: Запуск запасного сервера")

        // The service enters the foreground before the coroutine starts, so it is already promoted
        // while the proxy start, delay and VPN setup run in the background.
        startForeground(
            NOTIFICATION_ID,
            createNotification("Установка соединения...")
        )

        setupJob = serviceScope.launch {
            try {
                // 1. Парсим PAC
                if (proxyConfig.pacScript.isNotBlank()) {
                    pacPatterns = PacParser.parseDomainsFromPac(proxyConfig.pacScript)
                    Timber.i("$TAG: Загружено ${pacPatterns.size} правил")
                } else {
                    Timber.w("$TAG: PAC-скрипт пустой")
                }

                // 2. Запускаем прокси и ждем готовности
                try {
                    localProxy = LocalHttpProxyServer(
                        this@ProxyPacVpnService,
                        proxyConfig.proxyHost,
                        proxyConfig.proxyPort,
                        pacPatterns
                    )
                    
                    // start() reports failure through its return value. Both this case and a
                    // thrown exception reset the holder and end the service without touching the
                    // VPN, which is not built yet.
                    if (!localProxy!!.start()) {
                        Timber.e("$TAG: Не удалось запустить локальный прокси")
                        ProxyPacVpnServiceHolder.setRunning(false)
                        stopSelf()
                        return@launch
                    }
                } catch (e: Exception) {
                    Timber.e(e, "$TAG: Критическая ошибка запуска прокси")
                    ProxyPacVpnServiceHolder.setRunning(false)
                    stopSelf()
                    return@launch
                }

                // 3. Даем прокси "прогреться"
                delay(300)

                // 4. Настраиваем VPN
                vpnInterface = configureVpn(proxyConfig)

                // The flag is set before handlePackets so its loop condition holds. handlePackets
                // returns only after stopVpn clears the flag, so this coroutine and setupJob stay
                // active for the whole session.
                if (vpnInterface != null) {
                    running.set(true)
                    ProxyPacVpnServiceHolder.setRunning(true)
                    Timber.i("$TAG: Запасной сервер запущен")
                    updateNotification("Запасной сервер активен", "Соединение установлено")

                    // Обработчик пакетов работает, пока сервис запущен
                    handlePackets()
                } else {
                    Timber.e("$TAG: Не удалось создать VPN интерфейс")
                    // The proxy has already started, so it is stopped and dropped before the
                    // holder is reset and the service ends.
                    localProxy?.stop()
                    localProxy = null
                    ProxyPacVpnServiceHolder.setRunning(false)
                    stopSelf()
                }

            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка запуска VPN")
                localProxy?.stop()
                localProxy = null
                ProxyPacVpnServiceHolder.setRunning(false)
                stopSelf()
            }
        }
    }

    /**
     * Builds and establishes the interface, returning null on any failure so startVpn can clean
     * up. A failed HTTP proxy step aborts on its own, while the localhost and app exclusions only
     * log.
     */
    private fun configureVpn(proxyConfig: ProxyConfig): ParcelFileDescriptor? {
        try {
            Timber.d("$TAG: Конфигурация VPN")

            val builder = Builder()
                .setSession("Ralsavik Запасной Сервер")

                // 1. Задаем виртуальный адрес VPN
                .addAddress("10.0.0.2", 32)

                // 2. Принудительно отправляем весь трафик в VPN
                .addRoute("0.0.0.0", 0)

                // 3. Указываем DNS-серверы
                .addDnsServer("8.8.8.8")
                .addDnsServer("8.8.4.4")

                .setMtu(VPN_MTU)
                .setBlocking(true)

            // 5. Исключаем localhost из маршрутов VPN
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val localhostPrefix = IpPrefix(
                        InetAddress.getByName("127.0.0.0"),
                        8
                    )
                    builder.excludeRoute(localhostPrefix)
                }
            } catch (e: Exception) {
                Timber.w(e, "$TAG: Не удалось исключить localhost")
            }

            // 4. Устанавливаем локальный прокси как HTTP-шлюз
            try {
                // The proxy points at the local server's port, falling back to 18118 when
                // localProxy is null; setHttpProxy only advertises it, and some apps may ignore
                // it.
                val proxyInfo = ProxyInfo.buildDirectProxy("127.0.0.1", localProxy?.getLocalPort() ?: 18118)
                builder.setHttpProxy(proxyInfo)
            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка установки прокси")
                return null
            }

            // 6. Исключаем приложения из VPN для прямой связи
            // Each package has its own try, so one that is not installed throws only for itself
            // and the others are still excluded.
            fun exclude(app: String) {
                try {
                    builder.addDisallowedApplication(app)
                } catch (e: Exception) {
                    Timber.w(e, "$TAG: Не удалось исключить часть приложений из VPN: ${e.message}")
                }
            }

            // Исключаем наше приложение
            exclude(packageName)

            // Исключаем Telegram (разные версии)
            exclude("org.telegram.messenger")
            exclude("org.telegram.messenger.web")
            exclude("org.thunderdog.challegram")

            // Исключаем Viber
            exclude("com.viber.voip")

            // Исключаем WhatsApp
            exclude("com.whatsapp")

            // From API 29 a VPN counts as metered unless this is set to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }

            // establish() returns null when the app is not prepared, for example when the user has
            // not approved the VPN or the approval was revoked.
            val iface = builder.establish()
            if (iface != null) {
                Timber.i("$TAG: VPN интерфейс создан")
            } else {
                Timber.e("$TAG: builder.establish() вернул NULL")
            }
            return iface

        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка конфигурации VPN")
            return null
        }
    }

    private suspend fun handlePackets() {
        // Both streams wrap the same descriptor, so with a blocking interface each read waits
        // until a packet arrives.
        val vpnInput = FileInputStream(vpnInterface?.fileDescriptor)
        val vpnOutput = FileOutputStream(vpnInterface?.fileDescriptor)

        val packet = ByteBuffer.allocate(MAX_PACKET_SIZE)

        try {
            Timber.i("$TAG: Запуск обработчика пакетов")

            // The loop ends only when running turns false; stopVpn clears it and closes
            // vpnInterface so that a pending read can end and this check is reached.
            while (running.get()) {
                packet.clear()

                try {
                    // Чтение блокирующее - это нормально, так как мы в отдельном потоке
                    val length = vpnInput.read(packet.array())
                    // A read of 0 or -1 bytes writes nothing, and the loop reads again.
                    if (length > 0) {
                        packet.limit(length)
                        // Пакет без изменений записывается обратно в интерфейс
                        vpnOutput.write(packet.array(), 0, length)
                    }
                } catch (e: Exception) {
                    // After shutdown the read errors come from the closed descriptor, so only
                    // errors raised while running are logged.
                    if (running.get()) {
                        Timber.e(e, "$TAG: Ошибка обработки пакета")
                    }
                }
            }
        } finally {
            try {
                vpnInput.close()
                vpnOutput.close()
            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка закрытия потоков")
            }
        }
    }

    /**
     * ACTION_STOP, onDestroy and onRevoke all call this, so it can run more than once; the
     * null-safe calls and the reset fields leave a repeat call nothing to close.
     */
    private fun stopVpn() {
        Timber.i("$TAG: Остановка запасного сервера")
        try {
            // The flag is cleared first so handlePackets treats the read error caused by the
            // following close as shutdown.
            running.set(false)
            localProxy?.stop()
            localProxy = null
            vpnInterface?.close()
            vpnInterface = null
            ProxyPacVpnServiceHolder.setRunning(false)
            // STOP_FOREGROUND_REMOVE also dismisses the notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            Timber.i("$TAG: VPN остановлен")
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка остановки VPN")
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Запасной VPN сервер",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Уведомления о работе запасного VPN сервера"
            setShowBadge(false)
        }
        // Registering an existing channel ID again does not create a duplicate, so onCreate can
        // run this each time the service is created.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * This intent sends ACTION_STOP back into onStartCommand; FLAG_IMMUTABLE keeps its holder from
     * altering the intent, and FLAG_UPDATE_CURRENT refreshes an existing one with the same request
     * code.
     */
    private fun buildDisconnectPendingIntent(): PendingIntent {
        val intent = Intent(this, ProxyPacVpnService::class.java)
        intent.action = ACTION_STOP
        return PendingIntent.getService(
            this,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Used for the first startForeground call; updateNotification builds the same layout with its
     * own title once the VPN is up.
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

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Запасной сервер")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(disconnectAction)
            .setOngoing(true)
            .build()
    }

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

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(disconnectAction)
            .setOngoing(true)
            .build()
        // Posting under NOTIFICATION_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * stopVpn runs before the scope is cancelled because handlePackets has no suspension point, so
     * cancellation alone would not end its loop; only clearing running and closing the interface
     * does.
     */
    override fun onDestroy() {
        Timber.d("$TAG: onDestroy()")
        stopVpn()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * The system calls this when VPN permission is withdrawn, for example when another VPN starts;
     * VpnService's default onRevoke then calls stopSelf.
     */
    override fun onRevoke() {
        Timber.d("$TAG: onRevoke()")
        stopVpn()
        super.onRevoke()
    }
}
