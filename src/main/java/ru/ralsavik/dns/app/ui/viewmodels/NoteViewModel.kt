package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.data.model.Note
import ru.ralsavik.dns.app.data.repository.NoteRepository

/**
 * ViewModel для работы с заметками.
 *
 * Управляет состоянием списка заметок и текущей заметки,
 * предоставляет методы для CRUD операций.
 *
 * @property noteRepository Репозиторий для доступа к данным заметок
 */
@HiltViewModel
class NoteViewModel @Inject constructor(
    private val noteRepository: NoteRepository
) : ViewModel() {

    /**
     * Состояние списка заметок.
     */
    private val _notesState = MutableStateFlow<NotesState>(NotesState.Loading)
    val notesState: StateFlow<NotesState> = _notesState.asStateFlow()

    /**
     * Состояние текущей заметки для редактирования.
     */
    private val _currentNoteState = MutableStateFlow<NoteDetailState>(NoteDetailState.Empty)
    val currentNoteState: StateFlow<NoteDetailState> = _currentNoteState.asStateFlow()

    /**
     * Loading starts on creation, so notesState moves past its initial Loading without any call
     * from the UI.
     */
    init {
        loadNotes()
    }

    /**
     * Загружает все заметки пользователя.
     *
     * Использует Flow для реактивного обновления списка.
     */
    fun loadNotes() {
        viewModelScope.launch {
            // Reset to Loading before collecting, so a repeated call shows loading again even
            // after an earlier Success or Error.
            _notesState.value = NotesState.Loading

            noteRepository.getAllNotes()
                .catch { exception ->
                    _notesState.value = NotesState.Error(
                        message = exception.message ?: "Ошибка при загрузке заметок"
                    )
                }
                .collect { notes ->
                    if (notes.isEmpty()) {
                        // An empty list becomes Empty rather than Success, so Success here always
                        // holds at least one note.
                        _notesState.value = NotesState.Empty
                    } else {
                        _notesState.value = NotesState.Success(notes)
                    }
                }
        }
    }

    /**
     * Загружает заметку по ID для редактирования.
     *
     * @param noteId Идентификатор заметки
     */
    fun loadNote(noteId: Long) {
        viewModelScope.launch {
            _currentNoteState.value = NoteDetailState.Loading

            val note = noteRepository.getNoteById(noteId)

            // A missing note ends as Error instead of staying in Loading.
            if (note != null) {
                _currentNoteState.value = NoteDetailState.Success(note)
            } else {
                _currentNoteState.value = NoteDetailState.Error("Заметка не найдена")
            }
        }
    }

    /**
     * Добавляет новую заметку.
     *
     * После добавления автоматически перезагружает список заметок.
     *
     * @param title Заголовок заметки
     * @param content Содержимое заметки
     */
    fun addNote(title: String, content: String) {
        viewModelScope.launch {
            noteRepository.createNote(title, content)
            // The reload starts only after createNote has returned in this coroutine.
            loadNotes()
        }
    }

    /**
     * Обновляет существующую заметку.
     *
     * После обновления автоматически перезагружает список заметок.
     *
     * @param note Заметка для обновления
     */
    fun updateNote(note: Note) {
        viewModelScope.launch {
            noteRepository.updateNote(
                noteId = note.id,
                title = note.title,
                content = note.content
            )
            loadNotes()
        }
    }

    /**
     * Удаляет заметку по ID.
     *
     * После удаления автоматически перезагружает список заметок.
     *
     * @param noteId Идентификатор заметки
     */
    fun deleteNote(noteId: Long) {
        viewModelScope.launch {
            noteRepository.deleteNote(noteId)
            // loadNotes launches its own coroutine and returns at once; the check below does not
            // wait for the reload.
            loadNotes()
            
            // Если удалена текущая заметка, сбрасываем состояние
            if (_currentNoteState.value is NoteDetailState.Success) {
                val currentNote = (_currentNoteState.value as NoteDetailState.Success).note
                if (currentNote.id == noteId) {
                    _currentNoteState.value = NoteDetailState.Empty
                }
            }
        }
    }

    /**
     * Очищает текущую заметку.
     */
    fun clearCurrentNote() {
        _currentNoteState.value = NoteDetailState.Empty
    }
}
