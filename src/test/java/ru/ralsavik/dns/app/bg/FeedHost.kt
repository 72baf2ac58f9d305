package ru.ralsavik.dns.app.bg

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.network.RssCategories

/**
 * Хост ленты «Главная» на 127.0.0.1: MockWebServer — HTTPS-прокси (CONNECT) для JVM ProxySelector
 * ([TestHost.proxyTo]), сертификат его хоста — в хранилище доверия JVM. Хранилище задаётся до запуска приложения
 * (@BeforeClass), потому что OkHttpClient приложения читает его при создании.
 */
object FeedHost {
    val feedUrl: String = RssCategories.categoriesMap.getValue("Главная")
    private val host = feedUrl.toHttpUrl().host
    private val savedProperties = mutableMapOf<String, String?>()
    private var server: MockWebServer? = null

    /** Тело ленты, которое отдаёт хост. */
    @Volatile
    var feed: String = rss()

    /** Запросы к хосту (без CONNECT). */
    val requests: Int get() = feedHits.get()
    private val feedHits = AtomicInteger()

    private var serverKeys: KeyStore? = null
    private val password = "feedhost".toCharArray()

    /** Сертификат хоста ленты в хранилище доверия JVM; до создания приложения (OkHttpClient читает его при создании). */
    fun trust() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val certificate = X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.ONE)
            setIssuerDN(X500Principal("CN=$host"))
            setSubjectDN(X500Principal("CN=$host"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000))
            setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256withRSA")
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, host)))
            generate(keys.private)
        }
        serverKeys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("feed", keys.private, password, arrayOf(certificate))
        }
        val trusted = File.createTempFile("feedhost", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("feed", certificate)
            trusted.outputStream().use { store(it, password) }
        }
        setProperties(
            "javax.net.ssl.trustStore" to trusted.path,
            "javax.net.ssl.trustStorePassword" to String(password),
            "javax.net.ssl.trustStoreType" to "PKCS12"
        )
    }

    /**
     * Запускает хост (один раз) и направляет на него запросы теста [host]: TLS сервера создаётся
     * в тесте, когда Robolectric уже поставил свой провайдер Conscrypt, иначе рукопожатие JDK с ним
     * не работает.
     */
    fun serve(host: TestHost) {
        host.proxyTo(server ?: start())
    }

    /** TLS хоста лент с сертификатом из [trust]; создаётся в тесте (см. [serve]). */
    fun tls(): SSLContext = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(serverKeys, password) }.keyManagers, null, null)
    }

    private fun start(): MockWebServer {
        val mock = MockWebServer().apply {
            useHttps(tls().socketFactory, true)
            protocols = listOf(Protocol.HTTP_1_1)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                    feedHits.incrementAndGet()
                    // другие ленты сайта (список новостей на экране) пусты
                    val body = if (request.path == feedUrl.toHttpUrl().encodedPath) feed else rss()
                    return MockResponse().setHeader("Content-Type", "application/rss+xml; charset=UTF-8").setBody(body)
                }

                // туннель читает запросы, пока этот ответ не велит перейти на TLS
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            }
            start()
        }
        server = mock
        return mock
    }

    fun stop() {
        server?.shutdown()
        server = null
        savedProperties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        savedProperties.clear()
    }

    private fun setProperties(vararg values: Pair<String, String>) {
        values.forEach { (key, value) ->
            savedProperties.getOrPut(key) { System.getProperty(key) }
            System.setProperty(key, value)
        }
    }

    fun item(n: Int) = Item(
        link = "https://$host/news/$n.html",
        title = "Новость номер $n",
        description = "Подробности новости $n"
    )

    data class Item(val link: String, val title: String, val description: String)

    fun rss(vararg items: Item): String = buildString {
        append("""<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel>""")
        append("<title>Главная</title><link>https://$host/</link><description>Новости</description>")
        items.forEach {
            append("<item><title>${it.title}</title><link>${it.link}</link>")
            append("<description>${it.description}</description><pubDate>Mon, 14 Dec 2026 10:00:00 +0300</pubDate></item>")
        }
        append("</channel></rss>")
    }

    /**
     * Ждёт, пока все разовые проверки новостей закончатся (не дольше 30 с). Сеть в сети
     * ([TestHost.goOnline]) объявляется заново на каждом шаге: WorkManager регистрирует слушателя
     * сети из своего потока и может прочитать её состояние до первого объявления.
     */
    fun awaitOneTimeChecks(workManager: WorkManagerImpl): List<WorkInfo> {
        var checks = emptyList<WorkInfo>()
        TestHost.waitUntil("проверки закончились", 30_000) {
            TestHost.goOnline(notifyCallbacks = true)
            checks = workManager.getWorkInfosByTag("news_check_once").get()
            checks.all { it.state.isFinished }
        }
        return checks
    }
}
