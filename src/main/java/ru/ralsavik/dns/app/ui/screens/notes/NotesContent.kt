/*
 * Runs the notes tab as either a list or an editor in one composable, chosen by the saved
 * editorOpen flag, over NoteViewModel's notesState and currentNoteState. The plus button calls
 * clearCurrentNote and a row tap calls loadNote before opening, so the editor sees Empty for a new
 * note and the loaded note otherwise. NoteEditor maps the detail state to a spinner, an error or
 * NoteForm. NoteForm keeps the edited title and content and reports them to onSave with the note,
 * or null, and onSave then picks addNote or updateNote. Every way out of the editor goes through
 * closeEditor.
 */
package ru.ralsavik.dns.app.ui.screens.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.Note
import ru.ralsavik.dns.app.ui.viewmodels.NoteDetailState
import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel
import ru.ralsavik.dns.app.ui.viewmodels.NotesState

/**
 * Вкладка «Заметки»: список заметок и редактор.
 * Кнопка «+» открывает редактор новой заметки, нажатие на заметку — её редактирование;
 * удалить заметку можно из списка и из редактора.
 */
@Composable
fun NotesContent(viewModel: NoteViewModel = hiltViewModel()) {
    val notesState by viewModel.notesState.collectAsState()
    val currentNoteState by viewModel.currentNoteState.collectAsState()
    // Редактор открыт: для новой заметки currentNoteState остаётся Empty, для существующей — Success
    var editorOpen by rememberSaveable { mutableStateOf(false) }

    // Clears the view model's current note before hiding the editor, so the detail state is reset
    // whenever the list comes back.
    val closeEditor = {
        viewModel.clearCurrentNote()
        editorOpen = false
    }

    if (editorOpen) {
        // Composed only while the editor is open, so system back then closes the editor instead of
        // leaving the screen; with the editor closed, back is handled elsewhere.
        BackHandler(onBack = closeEditor)
        NoteEditor(
            state = currentNoteState,
            onSave = { note, title, content ->
                if (note == null) {
                    viewModel.addNote(title, content)
                } else {
                    viewModel.updateNote(note.copy(title = title, content = content))
                }
                closeEditor()
            },
            onDelete = { note ->
                DeleteNoteAction(viewModel)(note)
                closeEditor()
            },
            onCancel = closeEditor
        )
        // Returning here keeps the list Scaffold and its button out of the composition while
        // editing.
        return
    }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = {
                viewModel.clearCurrentNote()
                editorOpen = true
            }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_note))
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Binding the state to a val lets each branch smart-cast to its subtype.
            when (val state = notesState) {
                is NotesState.Loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                is NotesState.Empty -> Text(
                    text = stringResource(R.string.notes_empty),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp)
                )
                is NotesState.Error -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = state.message, color = MaterialTheme.colorScheme.error)
                    // remember keeps one retry action for as long as this branch stays composed,
                    // instead of creating a new one on each recomposition.
                    Button(onClick = remember { LoadNotesAction(viewModel) }) {
                        Text(stringResource(R.string.retry))
                    }
                }
                is NotesState.Success -> {
                    val deleteNote = remember { DeleteNoteAction(viewModel) }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows are keyed by note id, which LazyColumn requires to be unique. A row
                        // tap loads the note and opens the editor at once, so the editor shows
                        // whatever currentNoteState holds until the load completes.
                        items(items = state.notes, key = { it.id }) { note ->
                            NoteListItem(
                                note = note,
                                onClick = {
                                    viewModel.loadNote(note.id)
                                    editorOpen = true
                                },
                                onDelete = { deleteNote(note) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Строка списка: заголовок, начало текста, дата изменения и кнопка удаления.
 */
@Composable
private fun NoteListItem(note: Note, onClick: () -> Unit, onDelete: () -> Unit) {
    // The whole card opens the note, but the delete IconButton inside consumes its own taps, so
    // deleting does not also open the note.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left after the delete button, so long
            // titles are cut with an ellipsis instead of pushing the button off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = note.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Empty content skips the preview line; whitespace-only content still gets one.
                if (note.content.isNotEmpty()) {
                    Text(
                        text = note.content,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Day.month.year with 24-hour time in a Russian locale; a new formatter is built
                // on every composition of the row.
                Text(
                    text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(note.updatedAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
            }
        }
    }
}

/**
 * Редактор заметки. При state = Success правит эту заметку, при Empty создаёт новую
 * (onSave получает null вместо заметки), при Loading/Error показывает ожидание или ошибку.
 */
@Composable
private fun NoteEditor(
    state: NoteDetailState,
    onSave: (Note?, String, String) -> Unit,
    onDelete: (Note) -> Unit,
    onCancel: () -> Unit
) {
    // Loading and Error never reach NoteForm; Error offers only a way back through onCancel.
    when (state) {
        is NoteDetailState.Loading -> Box(modifier = Modifier.fillMaxSize()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
        is NoteDetailState.Error -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = state.message, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.back))
            }
        }
        is NoteDetailState.Empty -> NoteForm(note = null, onSave = onSave, onDelete = onDelete, onCancel = onCancel)
        is NoteDetailState.Success -> NoteForm(note = state.note, onSave = onSave, onDelete = onDelete, onCancel = onCancel)
    }
}

/**
 * Form for one note, or for a new one when note is null. Title and content are saveable local
 * state, so unsaved edits survive recreation. Delete appears only for an existing note, and save
 * passes the raw, untrimmed text.
 */
@Composable
private fun NoteForm(
    note: Note?,
    onSave: (Note?, String, String) -> Unit,
    onDelete: (Note) -> Unit,
    onCancel: () -> Unit
) {
    // Поля заполняются из заметки заново, когда открывается другая заметка
    var title by rememberSaveable(note?.id) { mutableStateOf(note?.title ?: "") }
    var content by rememberSaveable(note?.id) { mutableStateOf(note?.content ?: "") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(if (note == null) R.string.create_note else R.string.edit_note),
            style = MaterialTheme.typography.titleLarge
        )
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text(stringResource(R.string.note_title)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // weight(1f) lets the content field take the leftover height, which keeps the button row
        // at the bottom.
        OutlinedTextField(
            value = content,
            onValueChange = { content = it },
            label = { Text(stringResource(R.string.note_content)) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (note != null) {
                TextButton(onClick = { onDelete(note) }) {
                    Text(stringResource(R.string.delete))
                }
            }
            // Pushes cancel and save to the right edge, while delete stays at the left.
            Spacer(modifier = Modifier.weight(1f))
            TextButton(onClick = onCancel) {
                Text(stringResource(R.string.cancel))
            }
            // Enabled when either field has non-whitespace text. A title of two spaces with empty
            // content stays disabled, while an empty title with content x can be saved.
            Button(
                onClick = { onSave(note, title, content) },
                enabled = title.isNotBlank() || content.isNotBlank()
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }
}
