/*
 * Wraps NoteDao for note storage: reads come back as a Flow or as a one-off snapshot, and each
 * single-note call runs on Dispatchers.IO. Create and update stamp Date() timestamps before
 * handing the Note to the DAO.
 */
package ru.ralsavik.dns.app.data.repository

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

import ru.ralsavik.dns.app.data.db.NoteDao
import ru.ralsavik.dns.app.data.model.Note

class NoteRepository(private val noteDao: NoteDao) {
    
    // Получение всех заметок
    fun getAllNotes(): Flow<List<Note>> {
        return noteDao.getAllNotes()
    }
    
    // Получение заметки по ID
    suspend fun getNoteById(noteId: Long): Note? = withContext(Dispatchers.IO) {
        // Takes only the first emission of the DAO flow, so the result is a snapshot; it is null
        // if the flow ends without emitting.
        noteDao.getNoteById(noteId).firstOrNull()
    }
    
    // Создание новой заметки
    suspend fun createNote(title: String, content: String): Long = withContext(Dispatchers.IO) {
        // createdAt and updatedAt come from two separate Date() calls, so they may differ
        // slightly.
        val note = Note(title = title, content = content, createdAt = Date(), updatedAt = Date())
        noteDao.insertNote(note)
    }
    
    // Обновление заметки
    suspend fun updateNote(noteId: Long, title: String, content: String): Int? = withContext(Dispatchers.IO) {
        // A missing note returns null without calling the DAO, so null means not found rather than
        // a row count.
        val existingNote = getNoteById(noteId) ?: return@withContext null
        val updatedNote = existingNote.copy(
            title = title,
            content = content,
            updatedAt = Date()
        )
        noteDao.updateNote(updatedNote)
    }
    
    // Удаление заметки
    suspend fun deleteNote(noteId: Long): Int = withContext(Dispatchers.IO) {
        noteDao.deleteNoteById(noteId)
    }
}
