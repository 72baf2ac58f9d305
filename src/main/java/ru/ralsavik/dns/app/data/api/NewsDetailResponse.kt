/*
 * Wraps a news detail reply: a success flag and the NewsDetailDto payload.
 */
package ru.ralsavik.dns.app.data.api

data class NewsDetailResponse(
    val success: Boolean,
    val data: NewsDetailDto
)
