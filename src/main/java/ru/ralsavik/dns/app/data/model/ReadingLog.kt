package ru.ralsavik.dns.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Запись журнала чтения (таблица "reading_logs"): одна строка на прочитанную статью.
 * Ключ — ссылка на статью, поэтому повторная вставка той же статьи заменяет строку.
 * dayKey — день прочтения (эпохальный день), по нему считаются активные дни.
 */
@Entity(tableName = "reading_logs")
data class ReadingLog(
    @PrimaryKey val articleLink: String,
    val dayKey: Long = LocalDate.now().toEpochDay()
)
