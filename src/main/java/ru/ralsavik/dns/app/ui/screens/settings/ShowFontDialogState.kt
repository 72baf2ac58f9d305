/*
 * Returns a new false flag on every call, so each caller gets its own font-dialog state.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowFontDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
