/*
 * Loads news feeds over HTTP and turns them into NewsItem lists, keeping a per-URL in-memory cache
 * that also serves as the fallback when a request, body or parse fails. fetchFeed checks the
 * cache, calls loadRss for the bytes, and hands them to the injected RssParser on the Default
 * dispatcher. It then stores any non-empty result with the time the load started. A second parsing
 * path is also held here: parseRss tries Rome once per listed encoding and passes a parsed feed to
 * processEntries, otherwise falling back to tryParseWithJsoup. Both routes pick images through
 * findEntryImage, extractImageFromHtml and normalizeUrl, and sanitize content with
 * cleanHtmlContent. The cache map is the only mutable state shared across calls.
 */
package ru.ralsavik.dns.app.data.network

import android.text.Html
import com.rometools.rome.feed.synd.SyndEntry
import com.rometools.rome.feed.synd.SyndFeed
import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.safety.Safelist
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

/**
 * One instance is provided per injection component, so rssCache is shared by every caller that
 * receives it from that component.
 */
@Singleton
class RssService @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val rssParser: RssParser
) {
    /**
     * Patterns tried in this order by parseDate, and the first one that parses wins. All of them
     * are applied with Locale.US and the GMT zone, so the patterns without a zone read their times
     * as GMT.
     */
    private val dateFormats = arrayOf(
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSz",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss",
        "EEE, dd MMM yyyy HH:mm:ss"
    )
    /**
     * Charset names tried in this order by parseRss. An attempt that throws, or that yields a feed
     * with no entries, moves on to the next name.
     */
    private val encodings = listOf("UTF-8", "windows-1251", "ISO-8859-1", "KOI8-R")

    /**
     * Maps a category label to the feed address for that label.
     */
    private val categoryUrls = mapOf(
        "Microsoft" to "https://www.feedportal.example/feeds/microsoft-app.php",
        "Linux" to "https://www.feedportal.example/feeds/linux-app.php",
        "Бесплатные лицензии" to "https://www.feedportal.example/feeds/club-app.php",
        "Новое на сайте" to "https://www.feedportal.example/feeds/whatsnew-app.php",
        "Главная" to "https://www.feedportal.example/rss.php"
    )

    // RSS cache to avoid repeated parsing
    private val rssCache = mutableMapOf<String, Pair<Long, List<NewsItem>>>() // URL -> (timestamp, items)
    /**
     * Entries younger than 180000 ms are returned without a request. For example, an entry stored
     * 120 s ago is reused, while one stored 200 s ago triggers a reload. The old entry stays in
     * the map as a fallback if that reload fails.
     */
    private val RSS_CACHE_TTL = 3 * 60 * 1000L // 3 minutes

    /**
     * Returns the items for url and never throws except on cancellation. The order is: fresh cache
     * hit, else a network load, else stale cache on any failure, else an empty list. The cache key
     * is the URL alone, so a hit returns items built with whatever category the storing call
     * passed.
     */
    suspend fun fetchFeed(url: String, category: String? = null, forceRefresh: Boolean = false): List<NewsItem> {
        return try {
            Timber.d("🌐 НАЧАЛО загрузки RSS из $url для категории '$category'")

            // Captured before the request, so the stored timestamp marks the start of this load
            // rather than its end.
            val currentTime = System.currentTimeMillis()

            // Check RSS cache first (a forced refresh always loads the feed)
            rssCache[url]?.takeUnless { forceRefresh }?.let { (timestamp, cachedItems) ->
                val cacheAge = currentTime - timestamp
                if (cacheAge < RSS_CACHE_TTL) {
                    Timber.d("🔄 Используем кэшированные данные для $url, возраст: ${cacheAge/1000}с")
                    // This is a non-local return out of let, so it leaves fetchFeed itself and
                    // skips the network entirely.
                    return cachedItems
                } else {
                    Timber.d("🔄 Кэш для $url устарел (${cacheAge/1000}с), загружаем свежие данные")
                }
            }

            // loadRss does not throw for network errors; they come back as a non-successful
            // Response, which the next check handles.
            val response = loadRss(url)
            if (!response.isSuccessful) {
                Timber.e("🔴 Ошибка загрузки RSS. Код: ${response.code}. URL: $url")
                // Closed here because the body is not read on this path; leaving it open would
                // hold the connection.
                response.close()
                // Return cached data if available on error
                return rssCache[url]?.second?.also {
                    Timber.d("🟡 Возвращаем устаревшие кэшированные данные (${it.size} новостей) при ошибке сети")
                } ?: emptyList()
            }

            // ⚠️ Читаем сырое тело ответа, а не автоматически декодируем как String
            val rawBytes = response.body?.bytes()
            // A null or zero-length body gets the same stale-cache-or-empty treatment as a failed
            // status.
            if (rawBytes == null || rawBytes.isEmpty()) {
                Timber.e("🔴 Получено пустое тело ответа (bytes). URL: $url")
                // Return cached data if available on empty response
                return rssCache[url]?.second?.also {
                    Timber.d("🟡 Возвращаем устаревшие кэшированные данные при пустом ответе")
                } ?: emptyList()
            }

            // Логируем для отладки, используя ISO-8859-1 для безопасного отображения байтов
            Timber.d("🟢 RSS успешно загружен. Получено ${rawBytes.size} байт. Начало: ${String(rawBytes.take(100).toByteArray(), StandardCharsets.ISO_8859_1).replace("\n", " ")}...")

            // Parsing is CPU work, so it moves to the Default dispatcher. A null category is
            // passed as an empty string.
            val items = withContext(Dispatchers.Default) {
                rssParser.parseBytes(rawBytes, category.orEmpty())
            }

            // An empty parse result never overwrites the cache. A stale list is returned if one
            // exists; otherwise the empty list falls through to the final return.
            if (items.isEmpty()) {
                Timber.w("⚠️ Парсинг не дал результатов для $url")
                // Return cached data if parsing failed but cache exists
                rssCache[url]?.second?.let {
                    Timber.d("🟡 Возвращаем устаревшие кэшированные данные при ошибке парсинга")
                    return it
                }
            } else {
                // Cache successful results
                rssCache[url] = currentTime to items
                Timber.d("💾 Сохранено в кэш ${items.size} новостей для $url")
            }

            Timber.d("✅ Успешно обработан RSS из $url. Извлечено и возвращается ${items.size} записей")
            items

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch below
            // and turned into cached or empty data.
            throw e
        } catch (e: Exception) {
            // Any other exception, including one from reading the body or from the parser, ends in
            // the same stale-cache-or-empty fallback.
            Timber.e(e, "🔴 Критическая ошибка при загрузке/обработке RSS из $url: ${e.message}")
            // Return cached data as fallback on any exception
            return rssCache[url]?.second?.also {
                Timber.d("🟡 Возвращаем кэшированные данные (${it.size} новостей) при критической ошибке")
            } ?: emptyList()
        }
    }

    /**
     * Performs a GET on the IO dispatcher and retries once on the same URL if the first call
     * throws, is unsuccessful, or has no body. The retry's response is returned as is, successful
     * or not. If the retry also throws, a synthetic 500 response with an empty text/plain body is
     * built, so callers always receive a Response.
     */
    private suspend fun loadRss(url: String): Response = withContext(Dispatchers.IO) {
        Timber.d("🌐 Выполнение HTTP GET запроса к: $url")
        // The Accept headers advertise RSS/XML and the same charsets that parseRss tries.
        // Connection: close asks for the socket not to be kept alive after the exchange.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "FeedReader Android App")
            .header("Accept", "application/rss+xml, application/xml, text/xml, */*")
            .header("Accept-Charset", "UTF-8, windows-1251, ISO-8859-1, *")
            .header("Connection", "close")
            .build()

        // Create a client with a longer timeout for potentially slow RSS feed loading
        val client = okHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        // Если не получилось, пробуем ещё раз по тому же адресу: HTTPS не заменяется на HTTP
        try {
            // The client is derived from the injected one through newBuilder, so its other
            // settings carry over and only the timeouts differ (10 s connect, 15 s read and
            // write). It is rebuilt on every call.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful || response.body == null) {
                Timber.w("Получен неуспешный код ${response.code} для $url, пробуем ещё раз…")
                // The first response is closed before retrying so that its connection is released.
                response.close()
                // request2 copies the original request with the same URL and headers, so the retry
                // is an identical request.
                val request2 = request.newBuilder()
                    .url(url)
                    .build()
                client.newCall(request2).execute()
            } else {
                response
            }
        } catch (e: Exception) {
            Timber.w(e, "Ошибка при HTTPS‑запросе к $url, пробуем ещё раз…")
            try {
                val request2 = request.newBuilder()
                    .url(url)
                    .build()
                client.newCall(request2).execute()
            } catch (ex: Exception) {
                Timber.e(ex, "🔴 Обе попытки не удались для $url")
                // The synthetic response carries code 500 and the exception message, so fetchFeed
                // sees isSuccessful as false and falls back to the cache.
                Response.Builder()
                    .request(Request.Builder().url(url).build())
                    .protocol(Protocol.HTTP_1_1)
                    .code(500)
                    .message("Error: ${ex.message}")
                    .body("".toResponseBody("text/plain".toMediaTypeOrNull()))
                    .build()
            }
        }
    }

    /**
     * Decodes raw feed bytes into NewsItems without the injected parser. Rome is tried once per
     * entry of encodings, and the first feed with at least one entry is kept and run through
     * processEntries. If every attempt throws or yields no entries, the bytes are read as UTF-8
     * and given to tryParseWithJsoup. If that also finds nothing, the empty items list is
     * returned.
     */
    private suspend fun parseRss(rawBytes: ByteArray, category: String?): List<NewsItem> {
        val totalBytes = rawBytes.size
        Timber.d("🌐 Начало парсинга RSS, размер: $totalBytes байт, категория: $category")
        val items = mutableListOf<NewsItem>()
        var feed: SyndFeed? = null

        // Сначала пытаемся разобрать поток разными кодировками
        for (enc in encodings) {
            try {
                Timber.d("🟢 Пробуем парсить RSS с кодировкой: $enc")
                // A fresh stream is created per attempt because a failed build may already have
                // consumed the previous one.
                val stream = ByteArrayInputStream(rawBytes)
                val xml = XmlReader(stream, enc)
                val input = SyndFeedInput().apply {
                    // DOCTYPE declarations are allowed so that feeds carrying one are not
                    // rejected. The wire feed is not kept, since only the SyndFeed view is used.
                    isAllowDoctypes = true
                    isPreserveWireFeed = false
                }
                feed = withContext(Dispatchers.Default) {
                    input.build(xml)
                }
                // feed is reset to null on an entry-less result, so the loop continues and, if no
                // later charset works, the Jsoup fallback runs.
                if (feed != null && feed.entries.isNotEmpty()) {
                    Timber.d("🟢 Успешно распарсили RSS с кодировкой $enc, найдено элементов: ${feed.entries.size}")
                    break
                } else {
                    Timber.w("⚠️ Парсинг с кодировкой $enc успешен, но элементов не найдено или feed is null")
                    feed = null
                }
            } catch (e: Exception) {
                Timber.e(e, "🔴 Ошибка при парсинге RSS с кодировкой $enc")
            }
        }

        // Если удалось, обрабатываем элементы
        if (feed != null) {
            processEntries(feed, category.orEmpty(), items)
        } else {
            // Fallback
            Timber.e("🔴 Не удалось распарсить RSS ни одной из кодировок: ${encodings.joinToString()}")
            // The fallback always decodes as UTF-8, whichever charsets were tried above.
            val raw = String(rawBytes, StandardCharsets.UTF_8)
            val fallback = tryParseWithJsoup(raw, category)
            if (fallback.isNotEmpty()) {
                Timber.w("🟡 Fallback‑парсер Jsoup успешно извлёк ${fallback.size} элементов")
                return fallback
            }
        }

        Timber.d("🟢 Завершение парсинга RSS, получено ${items.size} новостей для категории '${category ?: "все"}'")
        return items
    }

    /**
     * Converts each entry into a NewsItem and appends it to items in feed order. Entries without a
     * non-blank link or title are skipped. An exception on one entry is logged and drops only that
     * entry.
     */
    private fun processEntries(
        feed: SyndFeed,
        category: String,
        items: MutableList<NewsItem>
    ) {
        Timber.d("🟢 Обработка ${feed.entries.size} элементов из канала: ${feed.title}")
        // Read once per feed and used as the last image fallback for every entry.
        val channelImage = extractFeedImageFromFeed(feed)

        feed.entries.forEach { entry ->
            try {
                val entryTitleForLog = entry.title?.trim() ?: "Без заголовка"
                Timber.d("Обработка RSS элемента: заголовок = $entryTitleForLog")

                // **Валидация URL перед созданием NewsItem**
                val link = entry.link ?: "<NO LINK>"
                // A null link becomes "<NO LINK>", so this single check rejects null, blank and
                // that literal alike.
                val isValidUrl = link.isNotBlank() && link != "<NO LINK>"
                val hasMinimalContent = entry.title?.isNotBlank() ?: false

                if (!isValidUrl || !hasMinimalContent) {
                    // Skip this entry, continue to the next one
                    return@forEach
                }

                // Full content is the first non-blank of three sources: a full-text element in a
                // namespace containing "yandex", then content:encoded, then the description.
                val fullText = entry.foreignMarkup
                    ?.firstOrNull { it.namespaceURI.contains("yandex") && it.name == "full-text" }
                    ?.value
                    ?: ""
                val fullContent = if (fullText.isNotBlank()) {
                    fullText
                } else {
                    entry.foreignMarkup
                        ?.firstOrNull { it.namespaceURI == "http://purl.org/rss/1.0/modules/content/" && it.name == "encoded" }
                        ?.value
                        ?: ""
                }.ifBlank { entry.description?.value ?: "" }
                val rawDescription = entry.description?.value ?: ""
                val originalHtmlContent = cleanHtmlContent(fullContent, link)
                // The preview prefers the description and falls back to fullContent, while the
                // stored fullText always comes from fullContent, so the two can differ.
                val plainDescription = if (rawDescription.isNotBlank()) rawDescription else fullContent
                val formattedText = Html.fromHtml(plainDescription, Html.FROM_HTML_MODE_LEGACY)
                // Runs of two or more newlines collapse to one, and the text is then cut to 250
                // characters. The ellipsis test uses formattedText's length before collapsing and
                // trimming. For example, 260 raw characters that shrink to 240 still get "...".
                val descriptionText = formattedText.toString()
                    .replace(Regex("\n{2,}"), "\n")
                    .trim()
                    .take(250) + if (formattedText.length > 250) "..." else ""

                // Titles may carry markup or entities; Jsoup text() reduces them to plain text.
                val title = Jsoup.parse(entry.title ?: "").text().trim()
                // Image order is: findEntryImage, the media:content url, the media:thumbnail url,
                // the first img of the cleaned content, then the channel image. Each later step
                // runs only while the URL is still blank.
                val imageUrl = findEntryImage(entry)

                // --- Новая логика для изображения ---
                var finalImageUrl = imageUrl
                if (finalImageUrl.isBlank()) {
                    // Пытаемся найти <media:content> или <media:thumbnail> (Rome иногда показывает их так)
                    entry.foreignMarkup
                        ?.firstOrNull { it.namespaceURI == "http://search.yahoo.com/mrss/" && it.name == "content" }
                        ?.getAttributeValue("url")?.takeIf { it.isNotBlank() }?.let { finalImageUrl = it }
                }
                if (finalImageUrl.isBlank()) {
                    // Попробуем найти thumbnail напрямую, если content не сработал
                    entry.foreignMarkup
                        ?.firstOrNull { it.namespaceURI == "http://search.yahoo.com/mrss/" && it.name == "thumbnail" }
                        ?.getAttributeValue("url")?.takeIf { it.isNotBlank() }?.let { finalImageUrl = it }
                }
                // Если все еще пусто, попробуем распарсить HTML контента
                if (finalImageUrl.isBlank() && originalHtmlContent.isNotBlank()) {
                    // originalHtmlContent already has normalized, absolute img srcs from
                    // cleanHtmlContent, so the abs:src lookup in extractImageFromHtml can resolve
                    // them.
                    finalImageUrl = extractImageFromHtml(originalHtmlContent)
                }
                // Запасной вариант - изображение канала
                if (finalImageUrl.isBlank() && channelImage.isNotBlank()) {
                    finalImageUrl = channelImage
                }
                // Финальная нормализация
                if (finalImageUrl.isNotBlank()) {
                    // Normalization runs last so that every source, the channel image included,
                    // ends up absolute and without a fragment.
                    finalImageUrl = normalizeUrl(finalImageUrl)
                }
                // --- Конец логики для изображения ---

                val entryDate = entry.publishedDate
                    ?: entry.updatedDate
                    ?: Date()
                // A missing date falls back to the updated date, then to the current time. A
                // missing author falls back to the first authors entry, then to an empty string.
                val author = entry.author
                    ?: entry.authors.firstOrNull()?.name
                    ?: ""

                // Определяем категорию из RSS, если она доступна, иначе берём переданную
                val entryCategory = entry.categories.firstOrNull()?.name ?: category
                // The entry's own first category overrides the category passed in. The source is
                // the channel title, or empty when there is none.
                val feedTitle = feed.title ?: ""

                // --- СОЗДАНИЕ NewsItem только если ссылка валидна ---
                val validLink = link
                // ---------------------------

                items.add(NewsItem(
                    link = validLink, // Используем валидный URL
                    title = title,
                    description = descriptionText,
                    fullText = originalHtmlContent,
                    imageUrl = finalImageUrl, // Используем финальный URL изображения
                    pubDate = entryDate,
                    category = entryCategory, // Используем категорию из RSS или переданную
                    author = author,
                    source = feedTitle
                ))
            } catch (e: Exception) {
                val entryTitle = entry.title ?: "Пустой заголовок"
                Timber.e(e, "Ошибка обработки RSS записи: $entryTitle")
            }
        }
    }

    /**
     * Returns empty when the feed has no image or no URL, because normalizeUrl maps blank input to
     * empty.
     */
    private fun extractFeedImageFromFeed(feed: SyndFeed): String {
        return normalizeUrl(feed.image?.url.orEmpty())
    }

    /**
     * Searches four places in order and returns the first hit, cleaned by cleanImageUrl:
     * enclosures, then media:content or media:thumbnail url attributes, then img tags in the
     * description, then img tags in each content. Returns empty when nothing is found or any step
     * throws.
     */
    private fun findEntryImage(entry: SyndEntry): String {
        try {
            // (Логгирование входа)
            Timber.d("🔍 Поиск изображения для записи: ${entry.title}")

            // 1. Enclosures (Обычно самый надежный источник)
            entry.enclosures?.forEach { enclosure ->
                // Проверяем URL и не null/не пустой URL
                val url = enclosure.url
                if (!url.isNullOrBlank()) {
                    // An enclosure counts as an image if its MIME type mentions image, if its URL
                    // contains the portal host name, or if isImageUrl matches. A URL on the portal
                    // host is therefore accepted whatever its type.
                    val type = enclosure.type
                    // Проверяем тип (если есть) или расширение
                    if ((type != null && type.contains("image")) ||
                        url.contains("feedportal-media.example") || url.contains("feedportal.example") ||
                        isImageUrl(url)) { // Добавим проверку расширения
                        Timber.d("🖼️ Найдено изображение в enclosure: $url")
                        // This return leaves findEntryImage from inside forEach, so the first
                        // matching enclosure wins.
                        return cleanImageUrl(url) // Возвращаем очищенный URL
                    }
                }
            }

            // 2. Поиск в Foreign Markup (media:content, media:thumbnail)
            entry.foreignMarkup
                ?.filter { it.namespaceURI == "http://search.yahoo.com/mrss/" && 
                         (it.name == "content" || it.name == "thumbnail") }
                ?.forEach { element ->
                    // Ищем атрибут 'url', если он есть и не пустой
                    element.getAttributeValue("url")?.let { url ->
                        if (url.isNotBlank()) {
                            Timber.d("🖼️ Найдено изображение в медиа-элементе: $url")
                            return cleanImageUrl(url)
                        }
                    }
                }

            // 3. Поиск в Описании (Description)
            val descriptionHtml = entry.description?.value
            if (!descriptionHtml.isNullOrBlank()) {
                var foundImageUrl: String? = null

                // Парсим HTML
                val doc = Jsoup.parse(descriptionHtml)
                // Within each img, data-lazy-src beats data-src, which beats src. The first img
                // with any of these non-blank decides, and later images are not checked.
                val images = doc.select("img")

                // Отладка: показываем количество найденных изображений
                if (images.isNotEmpty()) {
                    Timber.d("🖼️ Найдено ${images.size} изображений в HTML содержимом")
                }

                // Проверяем все найденные изображения
                for (img in images) {
                    // Приоритет отдаем атрибутам data-lazy-src и data-src (ленивая загрузка)
                    // Then try standard src attribute
                    foundImageUrl = img.attr("data-lazy-src")
                        .takeIf { it.isNotBlank() }
                        ?.also { Timber.d("🖼️ Найден атрибут data-lazy-src: $it") }
                        ?: img.attr("data-src")
                            .takeIf { it.isNotBlank() }
                            ?.also { Timber.d("🖼️ Найден атрибут data-src: $it") }
                            ?: img.attr("src")
                                .takeIf { it.isNotBlank() }
                                ?.also { Timber.d("🖼️ Найден атрибут src: $it") }

                    if (foundImageUrl != null) {
                        return cleanImageUrl(foundImageUrl)
                    }
                }
            }

            // 4. Поиск в Content
            entry.contents?.forEach { content ->
                val contentHtml = content.value
                if (!contentHtml.isNullOrBlank()) {
                    val doc = Jsoup.parse(contentHtml)
                    // Проверяем все изображения в полном содержимом
                    for (img in doc.select("img")) {
                        var foundImageUrl: String? = null
                        // Uses the same attribute priority as the description search, applied to
                        // each content in turn.
                        foundImageUrl = img.attr("data-lazy-src")
                            .takeIf { it.isNotBlank() }
                            ?.also { Timber.d("🖼️ Найден атрибут data-lazy-src в полном контенте: $it") }
                            ?: img.attr("data-src")
                                .takeIf { it.isNotBlank() }
                                ?.also { Timber.d("🖼️ Найден атрибут data-src в полном контенте: $it") }
                                ?: img.attr("src")
                                    .takeIf { it.isNotBlank() }
                                    ?.also { Timber.d("🖼️ Найден атрибут src в полном контенте: $it") }

                        if (foundImageUrl != null) {
                            return cleanImageUrl(foundImageUrl)
                        }
                    }
                }
            }

            // Если ничего не найдено
            Timber.d("⚠️ Не удалось найти изображение для записи: ${entry.title}")
            return ""
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка при поиске изображения: ${e.message}")
            return ""
        }
    }
    
    // Вспомогательный метод для очистки URL изображения
    private fun cleanImageUrl(url: String): String {
        // For example, "pics\a b.jpg" becomes "pics/a%20b.jpg" and then, being relative, gets the
        // base domain from normalizeUrl. Only spaces are percent-encoded. Other characters pass
        // through, except control, format, private-use and unassigned ones, which are removed.
        if (url.isBlank()) return ""
        try {
            var cleanedUrl = url
            
            // Заменяем длинное тире на дефис
            cleanedUrl = cleanedUrl.replace("—", "-")
            
            // Очищаем проблемные символы
            cleanedUrl = cleanedUrl.replace(" ", "%20")
            cleanedUrl = cleanedUrl.replace("\\", "/")
            
            // Удаляем все невидимые символы и управляющие символы
            cleanedUrl = cleanedUrl.replace(Regex("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]"), "")
            
            // Нормализуем URL
            return normalizeUrl(cleanedUrl)
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка при очистке URL изображения: ${e.message}")
            // If a replace or regex step throws, the untouched input is still normalized.
            return normalizeUrl(url) // Возвращаем хотя бы нормализованный исходный URL
        }
    }
    
    // Вспомогательный метод для проверки, является ли URL изображением
    private fun isImageUrl(url: String): Boolean {
        // Matching runs on the lowercased URL: first a suffix from this list, then any indicator
        // substring anywhere. A URL ending in ".JPG" matches after lowercasing. One ending in
        // ".jpg?w=200" fails the suffix test and passes only if an indicator such as "img" appears
        // somewhere, including in the host.
        val validExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".tiff")
        val lowerUrl = url.lowercase()
        
        // Проверяем расширение
        for (ext in validExtensions) {
            if (lowerUrl.endsWith(ext)) {
                return true
            }
        }
        
        // Если нет расширения, проверяем на общие шаблоны URL изображений
        val imageIndicators = listOf(
            "image", "img", "picture", "photo", "thumb", "cover", "avatar"
        )
        
        for (indicator in imageIndicators) {
            if (lowerUrl.contains(indicator)) {
                return true
            }
        }
        
        return false
    }

    // Вспомогательный метод для извлечения изображения из HTML
    private fun extractImageFromHtml(html: String): String {
        if (html.isBlank()) return ""

        Timber.v("🖼️ extractImageFromHtml: Analyzing HTML (length ${html.length})")
        try {
            val doc = Jsoup.parse(html)
            // Используем Jsoup selector для поиска img
            val imgElement = doc.select("img").firstOrNull()

            // Only the first img in the document is examined.
            if (imgElement != null) {
                // abs:src resolves src against the document's base URI. Jsoup.parse here gets
                // none, so a relative src yields an empty string and only already absolute URLs
                // come back.
                val src = imgElement.attr("abs:src") // Получаем абсолютный URL
                Timber.d("🖼️ extractImageFromHtml: Found <img> tag. src = '$src'")
                // Дополнительная проверка, что это не пустая строка
                if (src.isNullOrBlank()) {
                    Timber.w("🖼️ extractImageFromHtml: Found <img> tag but 'src' attribute is blank.")
                    // Попробуем другие атрибуты, если src пуст
                    val dataSrc = imgElement.attr("abs:data-src")
                    val dataLazySrc = imgElement.attr("abs:data-lazy-src")
                    // The data attributes are consulted only when src is blank, with data-lazy-src
                    // ahead of data-src. If both are blank, the blank src is returned.
                    if(dataLazySrc.isNotBlank()) {
                        Timber.d("🖼️ extractImageFromHtml: Found 'data-lazy-src': '$dataLazySrc'")
                        return dataLazySrc
                    }
                    if(dataSrc.isNotBlank()) {
                        Timber.d("🖼️ extractImageFromHtml: Found 'data-src': '$dataSrc'")
                        return dataSrc
                    }
                }
                return src
            } else {
                Timber.d("🖼️ extractImageFromHtml: No <img> tag found in HTML.")
            }
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка извлечения изображения из HTML: ${e.message}")
        }
        return "" // Возвращаем пустую строку, если не нашли или произошла ошибка
    }

    /**
     * Sanitizes html with the relaxed safelist, extended by layout tags and class/style
     * attributes, and limits img src and a href to http and https. It then normalizes each
     * remaining img src and drops img tags whose src is blank. The output is the body's inner HTML
     * without pretty-printing. If anything throws, the plain text of the input is returned
     * instead.
     */
    private fun cleanHtmlContent(html: String, contextLink: String): String {
        if (html.isBlank()) return ""

        return try {
            val whitelist = Safelist.relaxed()
                .addTags("div", "span", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "code", "blockquote")
                .addAttributes("img", "src", "alt", "title", "width", "height", "class", "style")
                .addAttributes("a", "href", "title", "target", "rel")
                .addAttributes("div", "class", "style")
                .addAttributes("span", "class", "style")
                .addProtocols("img", "src", "http", "https")
                .addProtocols("a", "href", "http", "https")

            val cleanedHtml = Jsoup.clean(html, "", whitelist, Document.OutputSettings().prettyPrint(false).charset(StandardCharsets.UTF_8))
            
            // Normalize image srcs in cleaned HTML
            val doc = Jsoup.parse(cleanedHtml)
            doc.select("img").forEach { img ->
                val src = img.attr("src")
                if (src.isNotBlank()) {
                    val normalizedSrc = normalizeUrl(src)
                    img.attr("src", normalizedSrc)
                } else {
                    img.remove() // Remove images without src after cleaning
                }
            }
            // body().html() returns only the inner markup, since Jsoup.parse wraps the fragment in
            // html, head and body.
            doc.body().html() // Get the modified HTML
        } catch (e: Exception) {
            Jsoup.parse(html).text() // Fallback: plain text
        }
    }

    /**
     * Returns null for null or blank input; otherwise it always returns a Date. That Date comes
     * from the first pattern in dateFormats that parses, applied with Locale.US in GMT, or is the
     * current time if none parses. For example, a day-name string with a numeric offset such as
     * +0300 is taken by the first pattern.
     */
    private fun parseDate(dateStr: String?): Date? {
        if (dateStr.isNullOrBlank()) return null
        
        for (format in dateFormats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("GMT")
                val date = sdf.parse(dateStr)
                if (date != null) {
                    // The Calendar round-trip keeps the same millisecond value, so the result
                    // equals the parsed instant.
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = date.time
                    return Date(calendar.timeInMillis)
                }
            } catch (_: Exception) {
                // Пробуем следующий формат
            }
        }
        
        Timber.w("📅 Не удалось распарсить дату '$dateStr' ни одним из форматов. Используем текущую дату.")
        return Date() // Возвращаем текущую дату, если не удалось распарсить
    }

    // Нормализация URL
    private fun normalizeUrl(url: String): String {
        // Blank input gives an empty string. Otherwise the trimmed URL is made absolute against a
        // fixed https base domain.
        if (url.isBlank()) return ""
        var normalizedUrl = url.trim()

        // Если URL уже абсолютный, возвращаем его без #fragment
        if (normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
             val fragmentIndex = normalizedUrl.indexOf('#')
             if (fragmentIndex > 0) {
                 normalizedUrl = normalizedUrl.substring(0, fragmentIndex)
             }
            return normalizedUrl
        }

        // Обработка разных типов относительных путей
        normalizedUrl = when {
            // Путь начинается с //, например //www.example.com/image.jpg
            normalizedUrl.startsWith("//") -> {
                "https:$normalizedUrl"
            }

            // Путь начинается с /, например /images/picture.jpg
            normalizedUrl.startsWith("/") -> {
                // Базовый домен
                val baseDomain = "https://www.feedportal.example"
                "$baseDomain$normalizedUrl"
            }

            // В остальных случаях просто склеиваем с базовым доменом и слэшом
            else -> {
                // Anything not starting with http(s) or a slash lands here. So "img/a.png" becomes
                // the base domain plus "/img/a.png", just as "/img/a.png" does in the branch
                // above. A string with another scheme gets the same prefix.
                val baseDomain = "https://www.feedportal.example"
                "$baseDomain/$normalizedUrl"
            }
        }

        return normalizedUrl
    }

    /**
     * Parses rawXml with Jsoup's HTML parser and builds one item per <item> element. Items with no
     * title or link element are skipped. The category is always the one passed in, and the date
     * comes from parseDate. The image comes from the enclosure url, else from the first img of the
     * full content. Any exception discards everything collected so far and returns an empty list.
     */
    private fun tryParseWithJsoup(rawXml: String, category: String?): List<NewsItem> {
        val items = mutableListOf<NewsItem>()
        try {
            val doc = Jsoup.parse(rawXml)
            // Ищем элементы <item> в RSS
            val entries = doc.select("item")
            Timber.d("🟡 Jsoup fallback: найдено ${entries.size} <item>")

            entries.forEach { item ->
                // Элементы без заголовка или ссылки пропускаем
                val title = item.selectFirst("title")?.text()?.trim() ?: return@forEach
                val link  = item.selectFirst("link")?.text()?.trim() ?: return@forEach
                val desc  = item.selectFirst("description")?.text().orEmpty()
                // yandex|full-text selects the prefixed full-text tag, and its inner HTML is used;
                // without it, the description text is used.
                val full  = item.selectFirst("yandex|full-text")?.html() ?: desc
                // Попытаемся найти enclosure
                var image = item.selectFirst("enclosure")?.attr("url").orEmpty()
                // extractImageFromHtml receives raw, uncleaned HTML here, so only absolute img
                // srcs are found.
                if (image.isBlank()) image = extractImageFromHtml(full)
                // Нормализация изображения из fallback
                if (image.isNotBlank()) {
                    image = normalizeUrl(image)
                }
                val pubDate = item.selectFirst("pubDate")?.text().orEmpty()
                // parseDate already returns the current time for unparseable non-blank text, so
                // the elvis only covers a missing or blank pubDate.
                val date = parseDate(pubDate) ?: Date()
                // Используем текст для описания и очищенный HTML для контента
                val descriptionText = Jsoup.parse(desc).text().take(250) + if (desc.length > 250) "..." else ""
                // cleanHtmlContent normalizes and filters the images inside the stored content,
                // independently of the image chosen above.
                val cleanedFullContent = cleanHtmlContent(full, link)

                items.add(NewsItem(
                    link        = link,
                    title       = title,
                    description = descriptionText,       // Используем текст для описания
                    fullText    = cleanedFullContent,    // Используем очищенный HTML для контента
                    imageUrl    = image,
                    pubDate     = date,
                    category    = category.orEmpty(),
                    author      = item.selectFirst("author")?.text().orEmpty(),
                    source      = doc.selectFirst("channel > title")?.text().orEmpty()
                ))
            }
        } catch (e: Exception) {
            Timber.e(e, "🔴 Jsoup fallback parse failed: ${e.message}")
            return emptyList()
        }
        return items
    }

    private suspend fun enrichNewsItem(item: NewsItem): NewsItem {
        return item
    }
}
