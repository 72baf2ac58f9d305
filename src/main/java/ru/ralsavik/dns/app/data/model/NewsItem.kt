package ru.ralsavik.dns.app.data.model

import java.util.Date

/**
 * lastUpdated defaults to construction time; copy() keeps the existing value rather than
 * refreshing it.
 */
data class NewsItem(
    val link: String,
    val title: String,
    val description: String,
    val fullText: String = "",
    val imageUrl: String = "",
    val pubDate: Date? = null,
    val category: String = "",
    val author: String = "",
    val source: String = "ralsavik.ru",
    val isFavorite: Boolean = false,
    val isRead: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis(),
    val id: Long = 0
)
