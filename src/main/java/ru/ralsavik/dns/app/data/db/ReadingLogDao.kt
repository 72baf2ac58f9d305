/*
 * Writes one reading log per insert, replacing a row whose key clashes, and answers counting
 * queries over reading_logs.
 */
package ru.ralsavik.dns.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ru.ralsavik.dns.app.data.model.ReadingLog

@Dao
interface ReadingLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: ReadingLog)

    @Query("SELECT COUNT(*) FROM reading_logs")
    suspend fun totalRead(): Int

    /**
     * Several logs sharing a dayKey count once: five reads over two days give 2.
     */
    @Query("SELECT COUNT(DISTINCT dayKey) FROM reading_logs")
    suspend fun totalActiveDays(): Int

    @Query("SELECT EXISTS(SELECT 1 FROM reading_logs WHERE articleLink = :link)")
    suspend fun exists(link: String): Boolean
}
