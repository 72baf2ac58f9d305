package ru.ralsavik.dns.app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Утилиты для работы с датами и временем
 */
object DateTimeUtils {
    
    /**
     * Локализованный формат даты
     */
    private val FULL_DATE_FORMAT = SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale("ru")).apply {
        timeZone = TimeZone.getDefault()
    }
    
    /**
     * Формат даты из RSS фида
     * Пример: "Mon, 08 Jul 2024 12:30:45 +0000"
     */
    private val RSS_DATE_FORMAT = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * Runs after the property initializers, so GMT replaces the default zone set above for
     * RSS_DATE_FORMAT.
     */
    init {
        RSS_DATE_FORMAT.timeZone = TimeZone.getTimeZone("GMT")
    }
    
    /**
     * Парсит дату из формата RSS
     * @param dateString строка с датой в формате RSS
     * @return объект Date или null, если не удалось распарсить
     */
    fun parseRssDate(dateString: String): Date? {
        return try {
            // Both formatters are shared and keep parse state, so calls must not overlap across
            // threads.
            RSS_DATE_FORMAT.parse(dateString)
        } catch (e: Exception) {
            // Any failure, including text that does not match the English pattern, yields null
            // rather than throwing.
            null
        }
    }
    
    /**
     * Форматирует дату для отображения
     * @param date дата для форматирования
     * @return отформатированная строка
     */
    fun formatToDisplayDate(date: Date): String {
        return FULL_DATE_FORMAT.format(date)
    }
    
    /**
     * Получает строку относительного времени (например, "2 часа назад")
     * @param date дата для форматирования
     * @return строка относительного времени
     */
    fun getRelativeTimeSpan(date: Date): String {
        val now = Date()
        val diffInMs = now.time - date.time
        // Each unit truncates: 119 minutes gives hours = 1. A future date gives a negative diff,
        // which is shown as "только что".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMs)
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMs)
        val days = TimeUnit.MILLISECONDS.toDays(diffInMs)
        
        return when {
            minutes < 1 -> "только что"
            minutes < 60 -> formatMinutes(minutes)
            hours < 24 -> formatHours(hours)
            days < 7 -> formatDays(days)
            else -> {
                // Для дат старше недели, отображаем полную дату
                FULL_DATE_FORMAT.format(date)
            }
        }
    }
    
    private fun formatMinutes(minutes: Long): String {
        return when {
            // Russian plural forms: 1 and 21 take "минуту", 2–4 and 22 take "минуты", and 11–14
            // and 5–20 take "минут".
            minutes % 10 == 1L && minutes % 100 != 11L -> "$minutes минуту назад"
            minutes % 10 in 2..4 && (minutes % 100 < 10 || minutes % 100 >= 20) -> "$minutes минуты назад"
            else -> "$minutes минут назад"
        }
    }
    
    private fun formatHours(hours: Long): String {
        return when {
            hours % 10 == 1L && hours % 100 != 11L -> "$hours час назад"
            hours % 10 in 2..4 && (hours % 100 < 10 || hours % 100 >= 20) -> "$hours часа назад"
            else -> "$hours часов назад"
        }
    }
    
    private fun formatDays(days: Long): String {
        return when {
            days % 10 == 1L && days % 100 != 11L -> "$days день назад"
            days % 10 in 2..4 && (days % 100 < 10 || days % 100 >= 20) -> "$days дня назад"
            else -> "$days дней назад"
        }
    }
}
