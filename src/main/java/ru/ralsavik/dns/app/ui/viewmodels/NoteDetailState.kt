/*
 * Loading, empty, loaded-note and error-message states for showing one note's details.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.Note

sealed class NoteDetailState {
    object Loading : NoteDetailState()
    object Empty : NoteDetailState()
    data class Success(val note: Note) : NoteDetailState()
    data class Error(val message: String) : NoteDetailState()
}
