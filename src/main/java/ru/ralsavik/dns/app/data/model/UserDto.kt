package ru.ralsavik.dns.app.data.model

/**
 * Автор комментария в ответе API комментариев (поле "user"); остальные поля ответа пропускаются.
 */
data class UserDto(
    val name: String
)
