/*
 * Keeps one process-wide Room database holding news, notes and reading logs, built by
 * buildDatabase on the first getInstance call and cached in INSTANCE. No migrations are added, so
 * upgrading from an older schema makes Room recreate the tables and lose stored data.
 */
package ru.ralsavik.dns.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.model.Note
import ru.ralsavik.dns.app.data.model.ReadingLog

@Database(
    entities = [NewsItem::class, Note::class, ReadingLog::class],
    version = 4,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class RalsavikDatabase : RoomDatabase() {
    abstract fun newsDao(): NewsDao
    abstract fun noteDao(): NoteDao
    abstract fun readingLogDao(): ReadingLogDao
    
    companion object {
        private const val DATABASE_NAME = "ralsavik_database"
        
        @Volatile
        private var INSTANCE: RalsavikDatabase? = null
        
        fun getInstance(context: Context): RalsavikDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock so a caller that waited while another thread built the
                // database reuses it; INSTANCE is assigned before the lock is released.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }
        
        private fun buildDatabase(context: Context): RalsavikDatabase {
            // The later setJournalMode call replaces the earlier one, so write-ahead logging is
            // what gets requested.
            return Room.databaseBuilder(
                context.applicationContext,
                RalsavikDatabase::class.java,
                DATABASE_NAME
            )
            .fallbackToDestructiveMigration()
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .addCallback(object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    // Убеждаемся что база данных открыта с правильной кодировкой UTF-8
                    db.query("PRAGMA encoding = 'UTF-8'").close()
                }
            })
            .build()
        }
    }
}
