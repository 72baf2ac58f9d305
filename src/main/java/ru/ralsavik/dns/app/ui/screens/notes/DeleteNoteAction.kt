/*
 * Adapts a NoteViewModel into a (Note) -> Unit callback that passes the given note's id to
 * deleteNote.
 */
package ru.ralsavik.dns.app.ui.screens.notes

import ru.ralsavik.dns.app.data.model.Note
import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel

internal class DeleteNoteAction(
    private val viewModel: NoteViewModel
) : (Note) -> Unit {
    override fun invoke(it: Note) {
        viewModel.deleteNote(it.id)
    }
}
