/*
 * Plain JSON model of one comment, whose Moshi adapter is generated.
 */
package ru.ralsavik.dns.app.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CommentDto(
    val id: Long,
    val created_at: Long,
    val body_html: String,
    val page: PageDto,
    val user: UserDto
)
