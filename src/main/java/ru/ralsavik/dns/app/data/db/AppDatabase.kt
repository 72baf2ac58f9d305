/*
 * Keeps one shared Room database over the news table, built on the first getInstance call and
 * cached; an older on-device schema has no migration, so Room recreates the tables and stored news
 * is lost.
 */
package ru.ralsavik.dns.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import ru.ralsavik.dns.app.data.model.NewsItem

@Database(entities = [NewsItem::class], version = 4, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun newsDao(): NewsDao

    companion object {
        /**
         * This file name differs from RalsavikDatabase's "ralsavik_database", so the two classes open
         * separate database files.
         */
        private const val DATABASE_NAME = "ralsavik_news.db"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check under the lock: a caller that waited while another thread built the
                // database returns that instance rather than building a second one.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                // Удаляем старые данные при миграции
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
