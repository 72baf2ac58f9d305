package ru.ralsavik.dns.app.news

import java.net.InetAddress
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import ru.ralsavik.dns.app.bg.FeedHost
import ru.ralsavik.dns.app.data.network.RssCategories

/**
 * Сайт новостей на 127.0.0.1 для тестов: RSS-ленты и страницы статей из MockWebServer.
 * Он же — прокси для всех хостов, кроме этой машины (TestHost.proxyTo): ленты из RssCategories
 * приходят сюда по HTTPS через туннель (CONNECT) с сертификатом хоста лент ([FeedHost.trust]).
 * Адрес, для которого ничего не выложено, обрывает соединение, как при отсутствии сети.
 */
class NewsSite {
    val server = MockWebServer()
    private val bodies = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val requested = CopyOnWriteArrayList<String>()

    fun start() {
        FeedHost.trust()
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                val url = urlOf(request)
                requested += url
                val (type, body) = bodies[url]
                    ?: return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                // соединение без TLS после ответа закрывается: сервер ждёт на нём начала туннеля
                return MockResponse().setHeader("Content-Type", type).setHeader("Connection", "close").setBody(Buffer().write(body))
            }

            // после каждого запроса вне туннеля — переход на TLS (нужен только после CONNECT)
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() {
        server.shutdown()
        FeedHost.stop()
    }

    /** До каждого теста: TLS создаётся уже в окружении Robolectric (см. [FeedHost.serve]). */
    fun reset() {
        server.useHttps(FeedHost.tls().socketFactory, true)
        bodies.clear()
        requested.clear()
    }

    /** Полный адрес запроса: из строки запроса прокси, из Host в туннеле HTTPS, иначе на этом сайте. */
    fun urlOf(request: RecordedRequest): String {
        val target = request.requestLine.split(' ')[1]
        return key(when {
            !target.startsWith("/") -> target
            request.handshake != null -> "https://${request.getHeader("Host")}$target"
            else -> url(target)
        })
    }

    /** Адрес на этом сайте. */
    fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    /** Адрес ленты категории (HTTPS), по которому её запрашивает RssService. */
    fun feedUrl(category: String) = RssCategories.getUrl(category)!!

    fun serve(url: String, body: ByteArray, type: String) {
        bodies[key(url)] = type to body
    }

    /** Адрес в закодированном виде, как он приходит в строке запроса. */
    private fun key(url: String) = url.toHttpUrlOrNull()?.toString() ?: url

    fun serveFeed(url: String, items: List<FeedItem>) = serve(url, rss(items), "application/rss+xml")

    fun serveHtml(url: String, html: String) = serve(url, html.toByteArray(), "text/html; charset=utf-8")

    /** Сколько раз запрошен адрес. */
    fun requests(url: String) = requested.count { it == key(url) }

    /** Статья ленты. */
    data class FeedItem(
        val title: String,
        val link: String,
        val date: Date?,
        val description: String = "Анонс: $title",
        val imageUrl: String? = null,
        val category: String? = null
    )

    companion object {
        private val rfc822 = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)

        /** RSS 2.0 в кодировке [encoding] (объявлена в прологе). */
        fun rss(items: List<FeedItem>, encoding: String = "UTF-8"): ByteArray {
            val entries = items.joinToString("\n") { item ->
                buildString {
                    append("<item><title>${item.title}</title><link>${item.link}</link>")
                    append("<description><![CDATA[${item.description}]]></description>")
                    item.date?.let { append("<pubDate>${rfc822.format(it)}</pubDate>") }
                    item.category?.let { append("<category>$it</category>") }
                    item.imageUrl?.let { append("<enclosure url=\"$it\" type=\"image/jpeg\" length=\"1\"/>") }
                    append("</item>")
                }
            }
            return ("<?xml version=\"1.0\" encoding=\"$encoding\"?>\n" +
                "<rss version=\"2.0\"><channel><title>Лента</title><link>http://127.0.0.1/</link>" +
                "<description>Тестовая лента</description>\n$entries\n</channel></rss>")
                .toByteArray(Charset.forName(encoding))
        }
    }
}
