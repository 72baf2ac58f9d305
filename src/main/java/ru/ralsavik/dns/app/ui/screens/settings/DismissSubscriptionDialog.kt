/*
 * Closes the subscription-required dialog by clearing the shared flag it was handed.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissSubscriptionDialog(
    private val showSubscriptionRequiredDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionRequiredDialog.value = false
    }
}
