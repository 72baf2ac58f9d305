/*
 * One page of category news; both fields may be null.
 */
package ru.ralsavik.dns.app.data.api

data class CategoryNewsResponse(
    val result: List<NewsItemResponse>?,
    val nextPage: String?
)
