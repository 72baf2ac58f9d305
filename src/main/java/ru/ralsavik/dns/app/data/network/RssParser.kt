package ru.ralsavik.dns.app.data.network

import android.util.Log
import com.rometools.rome.feed.synd.SyndEntry
import com.rometools.rome.feed.synd.SyndFeed
import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.safety.Safelist
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

/**
 * Парсер RSS-лент для новостей
 */
@Singleton
class RssParser @Inject constructor() {

    companion object {
        private const val TAG = "RssParser"
        
        // Форматы даты для парсинга в разных форматах
        private val dateFormats = listOf(
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        )
        
        // Пробуем разные форматы для парсинга даты
        fun parseDate(dateStr: String): Date? {
            // A blank string returns null without logging; only unparseable non-blank strings are
            // logged.
            if (dateStr.isBlank()) return null
            
            for (format in dateFormats) {
                try {
                    // The first format that parses wins. parse(String) accepts trailing text after
                    // a match, so the shortest pattern is last.
                    return format.parse(dateStr)
                } catch (e: Exception) {
                    // Пробуем следующий формат
                }
            }
            
            Log.w(TAG, "Невозможно распарсить дату: $dateStr")
            return null
        }
        
        // Очистка HTML с помощью Jsoup
        fun cleanHtml(html: String?): String {
            if (html.isNullOrBlank()) return ""
            
            return try {
                // Tags and attributes outside relaxed() plus these additions are removed. The
                // result is a body fragment, not a full document.
                Jsoup.clean(html, Safelist.relaxed()
                    .addTags("img", "figure", "figcaption", "br")
                    .addAttributes("img", "src", "alt", "title", "width", "height")
                    .addAttributes("a", "href", "title", "target"))
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при очистке HTML: ${e.message}", e)
                html
            }
        }
    }

    /**
     * Парсит XML-строку с RSS-лентой
     * @param xml XML-строка с RSS-лентой
     * @param categoryName Название категории новостей
     * @return Список новостных элементов
     */
    fun parse(xml: String, categoryName: String): List<NewsItem> {
        if (xml.isBlank()) {
            Log.e(TAG, "Получен пустой XML для парсинга")
            return emptyList()
        }
        
        Log.d(TAG, "Начало парсинга XML для категории: $categoryName, длина XML: ${xml.length}")
        
        // Преобразуем строку в ByteArray с кодировкой UTF-8
        val rawBytes = xml.toByteArray(Charset.forName("UTF-8"))
        return parseBytes(rawBytes, categoryName)
    }
    
    /**
     * Парсит сырые байты XML-ленты, перебирая кодировки
     * @param rawBytes Массив байтов с сырыми данными XML
     * @param categoryName Название категории новостей
     * @return Список новостных элементов
     */
    fun parseBytes(rawBytes: ByteArray, categoryName: String): List<NewsItem> {
        // An empty array short-circuits before any encoding attempt.
        if (rawBytes.isEmpty()) {
            Log.e(TAG, "Получен пустой массив байтов для парсинга")
            return emptyList()
        }
        
        Log.d(TAG, "Начало парсинга XML для категории: $categoryName, размер в байтах: ${rawBytes.size}")
        
        // Пробуем кодировки по очереди, начиная с windows-1251
        val encodings = listOf("windows-1251", "UTF-8", "ISO-8859-1", "KOI8-R")
        
        // The first encoding whose build does not throw wins, so list order is priority.
        // Entry-level failures do not move on to the next encoding, because
        // createNewsItemFromEntry catches them and returns null.
        for (encoding in encodings) {
            try {
                Log.d(TAG, "Попытка парсинга с кодировкой: $encoding")
                
                // Создаем XmlReader с текущей кодировкой
                val byteArrayInputStream = ByteArrayInputStream(rawBytes)
                val xmlReader = XmlReader(byteArrayInputStream, encoding)
                
                val feed = SyndFeedInput().build(xmlReader)
                
                Log.d(TAG, "Успешно распарсили с кодировкой $encoding: ${feed.title}, найдено ${feed.entries.size} записей")
                
                // Извлекаем изображение из канала (channel) RSS-ленты
                val feedImageUrl = extractFeedImage(feed)
                
                // Преобразуем записи в NewsItem
                val newsItems = feed.entries.mapNotNull { entry -> 
                    createNewsItemFromEntry(entry, categoryName, feed.title, feedImageUrl) 
                }
                
                Log.d(TAG, "Обработано ${newsItems.size} записей")
                // A feed that builds but yields no items still returns here, as an empty list,
                // without trying the remaining encodings.
                return newsItems
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при парсинге с кодировкой $encoding: ${e.message}")
            }
        }
        
        Log.e(TAG, "Не удалось распарсить XML ни с одной кодировкой")
        return emptyList()
    }
    
    /**
     * Пытается распарсить XML с альтернативными кодировками
     * @deprecated Используйте parseBytes вместо этого метода
     */
    @Deprecated("Используйте parseBytes вместо этого метода", 
               ReplaceWith("parseBytes(rawBytes, categoryName)"))
    private fun tryParseWithAlternativeEncodings(xml: String, categoryName: String): List<NewsItem> {
        val rawBytes = xml.toByteArray(Charset.forName("ISO-8859-1"))
        return parseBytes(rawBytes, categoryName)
    }
    
    /**
     * Извлекает URL изображения из RSS-ленты (channel)
     * 
     * @param feed RSS-лента
     * @return URL изображения
     */
    private fun extractFeedImage(feed: SyndFeed): String {
        try {
            Timber.d("🔍 Начинаю извлечение изображения из feed: ${feed.title}")
            
            // Способ 1: Ищем в media:* элементах
            feed.foreignMarkup?.forEach { element ->
                if (element.namespaceURI == "http://search.yahoo.com/mrss/" && 
                   (element.name == "content" || element.name == "thumbnail")) {
                    val url = element.getAttributeValue("url")
                    if (!url.isNullOrBlank()) {
                        Timber.d("🖼️ Найдено изображение в медиа-элементе: $url")
                        return cleanImageUrl(url)
                    }
                }
            }
            
            // Способ 3: Ищем в image канала
            if (feed.image?.url != null) {
                Timber.d("🖼️ Найдено изображение канала: ${feed.image.url}")
                return cleanImageUrl(feed.image.url)
            }
            
            // Способ 4: Ищем в description канала
            val description = feed.description
            if (!description.isNullOrBlank()) {
                val doc = Jsoup.parse(description)
                val imgElements = doc.select("img")
                
                if (!imgElements.isNullOrEmpty()) {
                    Timber.d("🖼️ Найдено ${imgElements.size} изображений в HTML содержимом")
                    // Here lazy attributes are preferred over src. extractImageFromContent does
                    // the opposite, checking src first.
                    for (img in imgElements) {
                        // Проверяем различные атрибуты
                        val attributes = listOf("data-lazy-src", "data-src", "src")
                        for (attr in attributes) {
                            val url = img.attr(attr)
                            if (url.isNotBlank()) {
                                Timber.d("🖼️ Найден атрибут $attr: $url")
                                return cleanImageUrl(url)
                            }
                        }
                    }
                }
            }
            
            Timber.d("⚠️ Не удалось найти изображение для feed: ${feed.title}")
            // An empty string means no image. Callers test with isBlank, never for null.
            return ""
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка извлечения изображения из feed: ${e.message}")
            return ""
        }
    }
    
    /**
     * Очищает URL изображения от недопустимых символов
     */
    private fun cleanImageUrl(url: String): String {
        if (url.isBlank()) return ""
        
        return try {
            var cleanUrl = url
                .replace("—", "-")
                .replace(" ", "%20")
                .replace("\\", "/")
            
            // Удаляем невидимые символы
            cleanUrl = cleanUrl.replace("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]".toRegex(), "")
            
            normalizeUrl(cleanUrl)
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка при очистке URL изображения: ${e.message}")
            normalizeUrl(url)
        }
    }
    
    /**
     * Проверяет, является ли URL действительным изображением
     */
    private fun isImageUrl(url: String): Boolean {
        if (url.isBlank()) return false
        
        val validExtensions = listOf(".jpg", ".jpeg", ".png", ".gif", ".webp", ".svg")
        val lowercaseUrl = url.lowercase()
        
        // Loose match: any URL containing "image", "/thumb/" or "thumbnail" counts, whatever its
        // extension.
        return validExtensions.any { lowercaseUrl.endsWith(it) } ||
               lowercaseUrl.contains("image") ||
               lowercaseUrl.contains("/thumb/") ||
               lowercaseUrl.contains("thumbnail")
    }
    
    /**
     * Преобразует RSS-элемент в NewsItem для домена
     * 
     * @param entry RSS-элемент
     * @param categoryName Название категории
     * @param feedTitle Заголовок RSS-ленты
     * @param feedImageUrl URL изображения из RSS-ленты
     * @return NewsItem или null, при ошибке
     */
    private fun createNewsItemFromEntry(
        entry: SyndEntry,
        categoryName: String,
        feedTitle: String,
        feedImageUrl: String
    ): NewsItem? {
        try {
            // 1. Базовые поля
            val link = entry.link ?: return null
            val cleanLink = normalizeUrl(link)
            // An entry with no link or title is dropped. A title that becomes blank after cleaning
            // is dropped just below.
            val title = cleanTitle(entry.title ?: return null)
            
            // Проверка ключевых полей
            if (cleanLink.isBlank() || title.isBlank()) {
                Log.w(TAG, "Пропущен элемент с пустой ссылкой или заголовком")
                return null
            }
            
            // 2. Получаем и обрабатываем содержимое
            val description = entry.description?.value ?: ""
            var rawHtml = ""
            
            // Проверяем модуль content:encoded
            val contentEncoded = entry.foreignMarkup?.firstOrNull { 
                it.namespaceURI == "http://purl.org/rss/1.0/modules/content/" && it.name == "encoded" 
            }?.value
            
            // Проверяем модуль yandex:full-text (для Яндекс.Дзен)
            val yandexFullText = entry.foreignMarkup?.firstOrNull { 
                // Any namespace URI containing "yandex" matches, not one fixed URI.
                it.namespaceURI.contains("yandex") && it.name == "full-text" 
            }?.value
            
            // Приоритет: сначала пробуем использовать специализированные поля с полным контентом
            rawHtml = when {
                !yandexFullText.isNullOrBlank() -> yandexFullText
                !contentEncoded.isNullOrBlank() -> contentEncoded
                else -> description
            }
            
            // Обрабатываем изображения в контенте
            val fixedImagesHtml = fixImageSources(rawHtml)
            
            // Очищаем HTML для безопасного отображения
            val cleanedHtml = cleanHtml(fixedImagesHtml)
            
            // 3. Создаём предпросмотр HTML (первые 2 параграфа, а без них весь HTML; не длиннее 400 символов)
            val previewHtml = cleanedHtml
                .let { Jsoup.parse(it) }
                .select("p")
                .take(2)
                .let { paragraphs ->
                    if (paragraphs.isNotEmpty()) paragraphs.joinToString("\n") { element -> element.outerHtml() }
                    else cleanedHtml
                }
                .let { html -> 
                    if (html.length > 400) Jsoup.parseBodyFragment(html.substring(0, 400)).body().html() + "…" 
                    else html 
                }
            
            // 4. Создаем простой текстовый предпросмотр для отображения в списке новостей
            val sourceText = if (description.isNotBlank()) description else rawHtml
            // The text preview is built from the raw description, or from rawHtml when the
            // description is blank, not from the cleaned HTML.
            val plainText = Jsoup.parse(sourceText).text()
            val preview = plainText.trim().take(250) + if (plainText.trim().length > 250) "..." else ""
            
            // 5. Ищем изображение: сначала в entry, потом в контенте, потом из канала
            var imageUrl = findEntryImage(entry)
            
            // Если не нашли в обычных полях, пробуем извлечь из контента
            if (imageUrl.isBlank()) {
                // Reads rawHtml, not fixedImagesHtml, so an img with only lazy attributes is still
                // found through extractImageFromContent's own fallbacks.
                imageUrl = extractImageFromContent(rawHtml)
            }
            
            // Если всё ещё нет изображения, используем из канала
            if (imageUrl.isBlank()) {
                imageUrl = feedImageUrl
            }
            
            // Нормализуем URL изображения если нашли
            if (imageUrl.isNotBlank()) {
                // Enclosure and content URLs are returned unnormalised, so they are made absolute
                // here.
                imageUrl = normalizeUrl(imageUrl)
            }
            
            // 6. Формируем автора; категория — переданная вызывающим (адрес ленты)
            val entryAuthor = entry.author ?: entry.authors.firstOrNull()?.name ?: ""
            
            // 7. Создаём новость
            return NewsItem(
                link = cleanLink,
                title = title,
                description = preview,
                // Полный текст есть только у лент с yandex:full-text или content:encoded; для анонса
                // (одно description) его загружает со страницы статьи loadNewsDetails
                fullText = if (yandexFullText.isNullOrBlank() && contentEncoded.isNullOrBlank()) "" else previewHtml,
                imageUrl = imageUrl,
                pubDate = entry.publishedDate ?: entry.updatedDate,
                category = categoryName,
                author = entryAuthor,
                source = feedTitle
            )
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при создании NewsItem: ${e.message}", e)
            return null
        }
    }
    
    /**
     * Поиск изображения для entry в различных полях
     */
    private fun findEntryImage(entry: SyndEntry): String {
        try {
            // Проверяем enclosures для изображений
            if (!entry.enclosures.isNullOrEmpty()) {
                for (enclosure in entry.enclosures) {
                    // Only an enclosure whose type starts with "image/" counts. An enclosure with
                    // a null type is skipped.
                    if (enclosure.type?.startsWith("image/") == true && !enclosure.url.isNullOrBlank()) {
                        return enclosure.url
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при поиске изображений в enclosures: ${e.message}", e)
        }
        
        return ""
    }
    
    /**
     * Извлекает URL изображения из HTML-контента
     * 
     * @param content HTML-контент
     * @return URL изображения или пустая строка
     */
    fun extractImageFromContent(content: String): String {
        if (content.isBlank()) return ""
        
        try {
            val doc: Document = Jsoup.parse(content)
            // Only the first img element is considered. If it has no usable attribute, later
            // images are not checked.
            val img = doc.select("img").firstOrNull()
            
            if (img != null) {
                // src wins. Otherwise lazy attributes are checked in the order data-lazy-src,
                // data-src, data-original.
                val src = img.attr("src")
                if (src.isNotBlank()) {
                    return src
                }
                
                // Проверяем различные атрибуты
                val dataSrc = img.attr("data-src")
                val dataLazySrc = img.attr("data-lazy-src")
                val dataOriginal = img.attr("data-original")
                
                return when {
                    dataLazySrc.isNotBlank() -> dataLazySrc
                    dataSrc.isNotBlank() -> dataSrc
                    dataOriginal.isNotBlank() -> dataOriginal
                    else -> ""
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка извлечения изображения из контента: ${e.message}", e)
        }
        
        return ""
    }
    
    /**
     * Исправляет ссылки на изображения в HTML-контенте
     */
    private fun fixImageSources(html: String): String {
        if (html.isBlank()) return html
        
        try {
            val doc = Jsoup.parse(html)
            
            // Заменяем data-src на src в тегах img
            doc.select("img").forEach { img ->
                if (img.attr("src").isBlank()) {
                    // Lazy attributes are used only when src is blank, checked in the order
                    // data-lazy-src, data-src, data-original. The chosen value is made absolute
                    // before it is stored as src.
                    val dataSrc = img.attr("data-lazy-src")
                        .ifBlank { img.attr("data-src") }
                        .ifBlank { img.attr("data-original") }
                        .ifBlank { "" }
                        
                    if (dataSrc.isNotBlank()) {
                        img.attr("src", normalizeUrl(dataSrc))
                    }
                }
            }
            
            // Only the inner HTML of body is returned, so anything Jsoup places in head is
            // dropped.
            return doc.body().html()
        } catch (e: Exception) {
            Timber.e(e, "Ошибка fixImageSources: ${e.message}")
            return html
        }
    }
    
    /**
     * Очищает заголовок от префиксов [News], "Обновлено:" и т.д.
     */
    private fun cleanTitle(title: String): String {
        if (title.isBlank()) return ""
        
        try {
            var cleanTitle = title
            
            // Удаляем префиксы "Страница N: "
            cleanTitle = cleanTitle.replace(Regex("(Страница \\d+: )+"), "")
            
            // Удаляем префиксы [News], [Новость], [Update] и т.д.
            cleanTitle = cleanTitle.replace(Regex("^\\s*\\[\\s*News\\s*\\]\\s*", RegexOption.IGNORE_CASE), "")
            // Each prefix pattern is anchored and applied once, in this order. "[News] Обновлено:
            // X" becomes "X", but "Обновлено: [News] X" becomes "[News] X".
            cleanTitle = cleanTitle.replace(Regex("^\\s*\\[\\s*Новость\\s*\\]\\s*", RegexOption.IGNORE_CASE), "")
            cleanTitle = cleanTitle.replace(Regex("^\\s*\\[\\s*Update\\s*\\]\\s*", RegexOption.IGNORE_CASE), "")
            cleanTitle = cleanTitle.replace(Regex("^\\s*Обновлено:\\s*", RegexOption.IGNORE_CASE), "")
            
            // Удаляем суффикс с названием сайта
            cleanTitle = cleanTitle.replace(Regex("\\s+-\\s+news-portal\\.example\\s*$"), "")
            
            return cleanTitle.trim()
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при очистке заголовка: ${e.message}", e)
            return title.trim()
        }
    }
    
    /**
     * Преобразует относительный URL в абсолютный
     */
    private fun normalizeUrl(url: String): String {
        if (url.isBlank()) return ""
        
        // Если уже полный URL с http/https, возвращаем как есть (без якорей)
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // For http(s) URLs the fragment is cut; relative URLs keep theirs.
            val hashIndex = url.indexOf('#')
            return if (hashIndex > 0) url.substring(0, hashIndex) else url
        }
        
        // Если относительный URL, добавляем базовый URL
        return when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> "https://www.news-portal.example$url"
            url.startsWith("../") -> "https://www.news-portal.example/${url.substring(3)}"
            else -> "https://www.news-portal.example/$url"
        }
    }
    
    /**
     * Decodes as UTF-8 only, in a single attempt, unlike parseBytes.
     */
    fun parseRss(rssXml: String, category: String): List<NewsItem> {
        if (rssXml.isBlank()) {
            Timber.e("Получен пустой XML для парсинга parseRss")
            return emptyList()
        }
        
        try {
            // Преобразуем строку в InputStream и затем в XmlReader для корректной обработки кодировки
            val rawBytes = rssXml.toByteArray(Charset.forName("UTF-8"))
            val byteArrayInputStream = ByteArrayInputStream(rawBytes)
            val xmlReader = XmlReader(byteArrayInputStream, "UTF-8")
            
            // Используем SyndFeedInput с XmlReader
            val feed = SyndFeedInput().build(xmlReader)
            
            Timber.d("Успешно распарсили RSS: ${feed.title}, найдено ${feed.entries.size} записей")
            
            // Преобразуем записи в NewsItem, извлекая изображение канала для каждой записи
            val newsItems = mutableListOf<NewsItem>()
            
            // The channel image is extracted again for every entry here, so its log lines repeat
            // once per entry.
            feed.entries.forEach { entry ->
                createNewsItemFromEntry(entry, category, feed.title, extractFeedImage(feed))?.let { newsItems.add(it) }
            }
            
            Timber.d("Обработано ${newsItems.size} записей")
            return newsItems
        } catch (e: Exception) {
            Timber.e(e, "Ошибка в parseRss: ${e.message}")
            return emptyList()
        }
    }
}
