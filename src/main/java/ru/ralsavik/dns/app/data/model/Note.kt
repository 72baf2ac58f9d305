package ru.ralsavik.dns.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Заметка пользователя (таблица "notes").
 * id = 0 означает ещё не сохранённую заметку: Room выдаёт id при вставке.
 * Даты хранятся через конвертеры Date ↔ Long базы данных.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val content: String,
    val createdAt: Date,
    val updatedAt: Date
)
