/*
 * Converts an API news record into a NewsItem, cleaning the title the same way as the other
 * mappers and carrying newsId over as a Long id.
 */
package ru.ralsavik.dns.app.data.api

import java.util.Date

import ru.ralsavik.dns.app.data.model.NewsItem

data class NewsItemResponse(
    val newsId: Int,
    val title: String,
    val url: String,
    val annotation: String?,
    val fullTextHtml: String?,
    val imageUrl: String?,
    val pubDate: Long?,
    val tags: List<String>?,
    val category: String?
) {
    fun toNewsItem(): NewsItem {
        // pubDate is in seconds
        val publishDate = pubDate ?: (System.currentTimeMillis() / 1000)
        return NewsItem(
            url,
            title.replace(Regex("^(Страница \\d+: ?\\s*)+"), "").trim(),
            annotation ?: "",
            fullTextHtml ?: "",
            imageUrl ?: "",
            Date(publishDate * 1000),
            category ?: "",
            "",
            "ralsavik.ru API",
            id = newsId.toLong()
        )
    }
}
