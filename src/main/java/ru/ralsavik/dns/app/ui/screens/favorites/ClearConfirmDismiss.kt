/*
 * Click handler that hides the clear-confirmation dialog by writing false into the shared
 * MutableState flag.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

internal class ClearConfirmDismiss(private val showClearConfirmDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearConfirmDialogDelegate.value = false
    }
}
