/*
 * Adapts a NoteViewModel into a no-argument () -> Unit callback that calls loadNotes.
 */
package ru.ralsavik.dns.app.ui.screens.notes

import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel

internal class LoadNotesAction(private val viewModel: NoteViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadNotes()
    }
}
