/*
 * Room access to the notes table: suspend writes run once, while Flow reads re-emit on every table
 * change, listing newest createdAt first.
 */
package ru.ralsavik.dns.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.ralsavik.dns.app.data.model.Note

@Dao
interface NoteDao {
    /**
     * REPLACE deletes the clashing row and inserts anew, so saving with an existing id overwrites
     * that note.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNote(note: Note): Long
    
    @Update
    suspend fun updateNote(note: Note): Int
    
    @Query("DELETE FROM notes WHERE id = :noteId")
    suspend fun deleteNoteById(noteId: Long): Int
    
    @Delete
    suspend fun deleteNote(note: Note): Int
    
    @Query("SELECT * FROM notes ORDER BY createdAt DESC")
    fun getAllNotes(): Flow<List<Note>>
    
    @Query("SELECT * FROM notes WHERE id = :noteId")
    fun getNoteById(noteId: Long): Flow<Note?>
}
