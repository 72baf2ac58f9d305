package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.Note

/**
 * Sealed класс для представления состояния заметок.
 *
 * Используется для отображения различных состояний UI:
 * - Loading: загрузка данных
 * - Empty: список заметок пуст
 * - Success: данные успешно загружены
 * - Error: произошла ошибка
 */
sealed class NotesState {
    object Loading : NotesState()
    object Empty : NotesState()
    /**
     * NoteViewModel never emits Success with an empty list; that case is Empty.
     */
    data class Success(val notes: List<Note>) : NotesState()
    data class Error(val message: String) : NotesState()
}
