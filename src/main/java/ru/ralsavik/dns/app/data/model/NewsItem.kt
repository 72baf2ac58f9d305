/*
 * Room entity stored in the news table, where the unique index on link lets each article URL
 * appear only once. pubDate and isFavorite map to the timestamp and favorite columns, and the id
 * of 0 lets Room assign a key on insert.
 */
package ru.ralsavik.dns.app.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "news", indices = [Index(value = ["link"], unique = true)])
data class NewsItem(
    val link: String,
    val title: String,
    val description: String,
    val fullText: String = "",
    val imageUrl: String = "",
    @ColumnInfo(name = "timestamp") val pubDate: Date? = null,
    val category: String = "",
    val author: String = "",
    val source: String = "ralsavik.ru",
    @ColumnInfo(name = "favorite") val isFavorite: Boolean = false,
    val isRead: Boolean = false,
    val lastUpdated: Long = System.currentTimeMillis(),
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
