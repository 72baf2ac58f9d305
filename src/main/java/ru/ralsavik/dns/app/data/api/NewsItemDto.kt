/*
 * Maps a JSON API news DTO to the domain NewsItem. It strips repeated leading "Страница N:"
 * prefixes from the title and turns a null image, category or author into an empty string.
 */
package ru.ralsavik.dns.app.data.api

import ru.ralsavik.dns.app.data.model.NewsItem

data class NewsItemDto(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val link: String,
    val category: String?,
    val date: String,
    val author: String?
) {
    fun toDomainModel(): NewsItem {
        return NewsItem(
            link,
            title.replace(Regex("^(Страница \\d+: ?\\s*)+"), "").trim(),
            description,
            "",
            imageUrl ?: "",
            parseSimpleDate(date),
            category ?: "",
            author ?: "",
            "ralsavik.ru"
        )
    }
}
