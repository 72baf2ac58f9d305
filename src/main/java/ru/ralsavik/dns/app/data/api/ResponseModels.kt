/*
 * Maps RSS items into NewsItem records and defines the date helper used by NewsItemDto.
 */
package ru.ralsavik.dns.app.data.api

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.ralsavik.dns.app.data.model.NewsItem

fun RssItem.toNewsItem(categoryName: String): NewsItem {
    val imageUrl = enclosure?.url ?: thumbnail?.url ?: ""
    
    // Tries the RSS-style date format first, then ISO 8601. If both throw, the date is null.
    val date = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(this.pubDate)
    } catch (e: Exception) {
        try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.ENGLISH).parse(this.pubDate)
        } catch (ex: Exception) {
            null
        }
    }

    return NewsItem(
        this.link,
        title.replace(Regex("^(Страница \\d+: ?\\s*)+"), "").trim(),
        description,
        encodedContent ?: "",
        imageUrl,
        date,
        categoryName,
        author ?: "",
        "ralsavik.ru"
    )
}

fun parseSimpleDate(dateString: String?): Date? {
    // Null or blank input gives null. Any other string yields the current moment, and its contents
    // are not read.
    if (dateString.isNullOrBlank()) return null
    return try {
        Date()
    } catch (e: Exception) {
        null
    }
}
