/*
 * Holds one page of news DTOs plus the page number and the total page and item counts.
 */
package ru.ralsavik.dns.app.data.api

data class NewsResponse(
    val success: Boolean,
    val data: List<NewsItemDto>,
    val page: Int,
    val totalPages: Int,
    val totalItems: Int
)
