/*
 * Click handler that sets the sort-dialog visibility flag in the shared MutableState to true.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

internal class OpenSortDialog(private val showSortDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSortDialogDelegate.value = true
    }
}
