/*
 * Handles a failed purchase by logging the exception and emitting a toast event through the view
 * model's event flow.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PurchaseFailureCallback(private val viewModel: SettingsViewModel) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Timber.e(exception, "[SettingsViewModel] purchaseProduct FAILURE")
        // The emit runs in a coroutine on viewModelScope; a null exception message shows as "null"
        // in the toast.
        viewModel.viewModelScope.launch { viewModel._events.emit(UIEvent.ShowToast("Ошибка при попытке покупки: ${exception.message}")) }
    }
}
