/*
 * Converts Date to an epoch-millisecond Long and back for Room, null staying null, the same
 * mapping Converters uses.
 */
package ru.ralsavik.dns.app.data.db

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
