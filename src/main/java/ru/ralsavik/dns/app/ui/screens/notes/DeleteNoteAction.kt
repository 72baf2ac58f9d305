package ru.ralsavik.dns.app.ui.screens.notes

import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel

/**
 * Usable directly as a (Note) -> Unit callback; deletion goes by id only.
 */
internal class DeleteNoteAction(
    private val viewModel: NoteViewModel
) : (ru.ralsavik.dns.app.data.model.Note) -> Unit {
    override fun invoke(it: ru.ralsavik.dns.app.data.model.Note) {
        viewModel.deleteNote(it.id)
    }
}
