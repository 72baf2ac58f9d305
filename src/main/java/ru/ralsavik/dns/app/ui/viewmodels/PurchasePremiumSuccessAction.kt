/*
 * Applies a successful premium purchase to the SettingsViewModel. The UI state flag changes
 * synchronously. A viewModelScope coroutine then saves both repository flags, reloads purchases
 * and emits a success toast.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PurchasePremiumSuccessAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        Timber.i("[SettingsViewModel] purchaseProduct SUCCESS")
        viewModel._uiState.value = viewModel._uiState.value.copy(isPremiumActivated = true)
        viewModel.viewModelScope.launch {
            viewModel.settingsRepository.savePremiumStatus(true)
            viewModel.settingsRepository.setPremiumActivated(true)
            // Purchases are reloaded only after both flags are saved, and the toast follows the
            // reload.
            viewModel.ruStoreBillingManager.loadPurchases()
            viewModel._events.emit(UIEvent.ShowToast("Подписка Premium успешно активирована!"))
        }
    }
}
