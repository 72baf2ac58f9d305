package ru.ralsavik.dns.app.data.api

import java.util.Date
import ru.ralsavik.dns.app.data.model.NewsItem

// Data class for the news detail response
data class NewsDetailDto(
    val id: String,
    val title: String,
    val description: String,
    val content: String,
    val imageUrl: String?,
    val link: String,
    val category: String?,
    val date: String, // Sent as a string in the response
    val author: String?
) {
    // Helper to convert the DTO to your app's internal NewsItem model
    fun toDomainModel(): NewsItem {
        // 1. Удаляем префиксы типа "Страница 2:" или "Страница 2: Страница 1: "
        // Regex объяснение:
        // ^           - начало строки
        // (           - начало группы
        // Страница    - текст и пробел
        // \d+         - цифры
        // :           - двоеточие
        // ' ?'        - необязательный пробел
        // \s*         - пробелы
        // )+          - повторяем группу много раз (на случай вложения)

        val cleanTitle = title.replace(Regex("^(Страница \\d+: ?\\s*)+"), "").trim()
        // The title loses only leading prefixes: "Страница 2: Страница 1: Обзор" becomes "Обзор".
        // A null imageUrl, category or author becomes "".
        return NewsItem(
            link = link,
            title = cleanTitle,
            description = description,
            fullText = content,
            imageUrl = imageUrl ?: "",
            pubDate = parseSimpleDate(date),
            category = category ?: "",
            author = author ?: "",
            source = "ralsavik.ru"
        )
    }
}
