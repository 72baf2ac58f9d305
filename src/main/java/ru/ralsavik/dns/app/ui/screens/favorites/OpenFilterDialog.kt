/*
 * Click handler that sets the filter-dialog visibility flag in the MutableState it holds to true.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

internal class OpenFilterDialog(private val showFilterDialogDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showFilterDialogDelegate.value = true
    }
}
