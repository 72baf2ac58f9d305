package ru.ralsavik.dns.app.vpn

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import go.Seq
import java.lang.reflect.Proxy
import timber.log.Timber

/**
 * Адаптер для запуска/остановки VPN-туннеля, который маршрутизирует все DNS-запросы на DoH сервер.
 *
 * Использование:
 * ```kotlin
 * val adapter = IntraDnsVpnAdapter(context)
 * val success = adapter.start(vpnService)
 * ```
 *
 * Перед использованием:
 * 1. Убедитесь, что нативный .aar (включая libgojni.so) добавлен в проект
 * 2. Разрешения VPN предоставлены через [VpnPermissionActivity]
 *
 * @param context Контекст приложения
 * @param dohUrl URL DoH сервера
 * @param hardcodedDoHServerIP Жёстко заданный IPv4 адрес для обхода DNS
 */
class IntraDnsVpnAdapter(
    private val context: Context,
    private val dohUrl: String = "https://dns.example/dns-query",
    private val hardcodedDoHServerIP: String = "203.0.113.10"
) {
    /**
     * Non-null only between a successful establish() and stop(); its fd is handed to the native
     * tunnel as a Long.
     */
    private var vpnIface: ParcelFileDescriptor? = null
    /**
     * Held as Any because the native classes are looked up by name at runtime; stop() clears it
     * without calling anything on it.
     */
    private var doHTransport: Any? = null // doh.Transport
    private var intraTunnel: Any? = null // tun2socks.IntraTunnel
    /**
     * Set true only after both native objects exist; stop() returns at once while it is false and
     * no interface is open.
     */
    private var active = false

    init {
        // A load failure is only logged, so construction always succeeds and the failure shows up
        // later when start() cannot find the native classes.
        try {
            // Загрузка нативной библиотеки gojni
            System.loadLibrary("gojni")
            Timber.i("Библиотека gojni успешно загружена")
            
            // Инициализация контекста Go
            try {
                // Looked up reflectively; any exception here, including a missing method, is
                // logged and construction goes on.
                val setContextMethod = Seq::class.java.getMethod("setContext", Any::class.java)
                setContextMethod.invoke(null, context)
                Timber.i("Контекст Go успешно инициализирован")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при инициализации контекста Go")
            }
        } catch (e: UnsatisfiedLinkError) {
            Timber.e(e, "Ошибка загрузки библиотеки gojni")
            // Не бросаем исключение
        }
    }

    /**
     * Запускает VPN-туннель.
     * Вызывается из VpnService после получения разрешения VPN.
     *
     * @param vpnService VpnService для построения туннеля
     * @return true, если туннель успешно запущен, false в противном случае
     */
    fun start(vpnService: VpnService): Boolean {
        Timber.d("Запуск IntraDnsVpnAdapter")

        // A second start() does nothing and reports success without building a new interface.
        if (active) {
            Timber.w("VPN-туннель уже запущен")
            return true
        }

        try {
            // 1. Создаём TUN интерфейс
            val builder = vpnService.Builder()
                .setSession("IntraDnsVpn")
                .addAddress("10.0.0.2", 32) // IPv4 адрес TUN интерфейса
                .addRoute("0.0.0.0", 0) // Маршрутизируем весь IPv4 трафик
                .addDnsServer("10.0.0.1") // DNS-адрес в туннеле, его запросы туннель отправляет на DoH
                .setMtu(1500)
                .setBlocking(true)

            // Блокируем известные DNS серверы, чтобы предотвратить обход
            addDnsBlockingRoutes(builder)

            // establish() returns null when the app is not prepared for VPN, for example after
            // consent was revoked.
            vpnIface = builder.establish()

            if (vpnIface == null) {
                Timber.e("Не удалось создать VPN-интерфейс")
                return false
            }

            // 2. Используем рефлексию для доступа к нативным классам, так как они могут быть
            // доступны во время выполнения, но не компиляции
            try {
                // A ClassNotFoundException from any of these lookups is caught below, and start()
                // returns false.
                val tun2socksClass = Class.forName("tun2socks.Tun2socks")
                val protectClass = Class.forName("protect.Protector")
                val clientAuthClass = Class.forName("doh.ClientAuth")
                val listenerClass = Class.forName("intra.Listener")

                // Protector
                val protector = object {
                    fun protect(socket: Int): Boolean {
                        return vpnService.protect(socket)
                    }
                }

                // Пустой ClientAuth
                val clientAuth = object {}

                // Listener
                val listener = object {
                    fun onQuery(query: String): Any? {
                        Timber.d("DNS запрос: $query")
                        return null
                    }
                    fun onResponse(token: Any?, summary: Any?) {
                        Timber.d("DNS ответ получен")
                    }
                    fun onTCPSocketClosed(summary: Any?) {
                        Timber.d("TCP соединение закрыто")
                    }
                    fun onUDPSocketClosed(summary: Any?) {
                        Timber.d("UDP соединение закрыто")
                    }
                }

                // 3. Создаём DoH транспорт
                val newDoHTransportMethod = tun2socksClass.getMethod(
                    "newDoHTransport",
                    String::class.java,  // url
                    String::class.java,  // ipStr
                    protectClass,        // perform
                    clientAuthClass,     // authenticate
                    listenerClass        // w
                )
                
                // Static method, so the receiver is null; the argument order must match the
                // parameter types given to getMethod above.
                doHTransport = newDoHTransportMethod.invoke(
                    null, // статический метод
                    dohUrl,
                    hardcodedDoHServerIP,
                    implement(protectClass, protector),
                    implement(clientAuthClass, clientAuth),
                    implement(listenerClass, listener)
                )

                if (doHTransport == null) {
                    Timber.e("Не удалось создать DoH транспорт")
                    // Closed here directly because active is still false at this point.
                    vpnIface?.close()
                    vpnIface = null
                    return false
                }

                // 4. Создаём Intra туннель
                val connectIntraTunnelMethod = tun2socksClass.getMethod(
                    "connectIntraTunnel",
                    Long::class.java,        // fd
                    String::class.java,       // resolverAddr
                    Class.forName("doh.Transport"),  // d
                    protectClass,             // perform
                    listenerClass             // w
                )
                
                // The descriptor stays owned by vpnIface; resolverAddr is the DNS server address
                // given to the builder, with its port.
                intraTunnel = connectIntraTunnelMethod.invoke(
                    null, // статический метод
                    vpnIface?.fd?.toLong() ?: 0L,
                    "10.0.0.1:53",
                    doHTransport,
                    implement(protectClass, protector),
                    implement(listenerClass, listener)
                )

                if (intraTunnel == null) {
                    Timber.e("Не удалось создать Intra туннель")
                    vpnIface?.close()
                    vpnIface = null
                    return false
                }

                // Marked active only after every step succeeded.
                active = true
                Timber.i("VPN-туннель успешно запущен")
                return true
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при запуске туннеля через рефлексию")
                stop()
                return false
            }

        } catch (e: Exception) {
            Timber.e(e, "Ошибка при запуске туннеля")
            stop()
            return false
        }
    }

    /**
     * Останавливает VPN-туннель и освобождает ресурсы.
     */
    fun stop() {
        if (!active && vpnIface == null) {
            Timber.d("VPN-туннель уже остановлен")
            return
        }

        try {
            // Закрываем Intra туннель (use disconnect(), not close())
            intraTunnel?.let {
                try {
                    // Используем рефлексию для вызова disconnect()
                    val disconnectMethod = it.javaClass.getMethod("disconnect")
                    disconnectMethod.invoke(it)
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при отключении туннеля")
                }
                intraTunnel = null
            }

            // Закрываем VPN интерфейс
            try {
                // A close error is only logged; the fields are still cleared and active still
                // becomes false.
                vpnIface?.close()
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при закрытии VPN-интерфейса")
            }
            vpnIface = null
            doHTransport = null

            active = false
            Timber.i("VPN-туннель успешно остановлен")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при остановке туннеля")
        }
    }

    /**
     * Интерфейс движка [iface] поверх объекта [target]: вызов уходит в метод [target] с тем же именем
     * и числом аргументов; если такого нет, возвращается null.
     */
    private fun implement(iface: Class<*>, target: Any): Any =
        Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, method, args ->
            target.javaClass.methods.firstOrNull { it.name == method.name && it.parameterCount == (args?.size ?: 0) }
                ?.invoke(target, *(args ?: emptyArray()))
        }

    /**
     * Проверяет, активен ли VPN-туннель.
     *
     * @return true, если туннель запущен, false в противном случае
     */
    fun isActive(): Boolean = active

    /**
     * Добавляет маршруты для блокировки известных DNS серверов.
     * Это предотвращает обход VPN при использовании жёстко заданных DNS серверов.
     */
    private fun addDnsBlockingRoutes(builder: VpnService.Builder) {
        // IPv4 DNS серверы
        builder.addRoute("8.8.8.8", 32)      // Google DNS
        builder.addRoute("8.8.4.4", 32)      // Google DNS
        builder.addRoute("1.1.1.1", 32)      // Cloudflare DNS
        builder.addRoute("1.0.0.1", 32)      // Cloudflare DNS
        builder.addRoute("208.67.222.222", 32) // OpenDNS
        builder.addRoute("208.67.220.220", 32) // OpenDNS
        builder.addRoute("9.9.9.9", 32)      // Quad9 DNS
        builder.addRoute("149.112.112.112", 32) // Quad9 DNS

        // IPv6 DNS серверы
        builder.addRoute("2001:4860:4860::8888", 128)  // Google DNS
        // No IPv6 address or default IPv6 route is added, so these /128 routes are the only IPv6
        // destinations sent into the tunnel.
        builder.addRoute("2001:4860:4860::8844", 128)  // Google DNS
        builder.addRoute("2606:4700:4700::1111", 128)  // Cloudflare DNS
        builder.addRoute("2606:4700:4700::1001", 128)  // Cloudflare DNS
        builder.addRoute("2620:119:35::35", 128)       // OpenDNS
        builder.addRoute("2620:119:53::53", 128)       // OpenDNS
        builder.addRoute("2620:fe::fe", 128)           // Quad9 DNS
        builder.addRoute("2620:fe::9", 128)            // Quad9 DNS
    }
}
