/*
 * Sets the shared clear-confirmation flag to true. ClearConfirmDismiss writes false into a flag of
 * the same kind.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

internal class OpenClearConfirmDialog(private val showClearConfirmDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearConfirmDialogDelegate.value = true
    }
}
