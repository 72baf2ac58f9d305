/*
 * Applies the system VPN permission result to the SettingsViewModel. It saves dnsOverVpnEnabled in
 * the repository, then mirrors the same value into both settings state and UI state. It starts the
 * VPN only when permission was granted.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import android.app.Activity
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils
import timber.log.Timber

internal class VpnPermissionResultAction(
    private val resultCode: Int,
    private val viewModel: SettingsViewModel
) {
    suspend fun invoke() {
        // Only RESULT_OK counts as granted; any other code, including cancel, turns the setting
        // off.
        if (resultCode == Activity.RESULT_OK) {
            viewModel.settingsRepository.updateDnsOverVpnEnabled(true)
            viewModel._settingsState.value = viewModel._settingsState.value.copy(dnsOverVpnEnabled = true)
            viewModel._uiState.value = viewModel._uiState.value.copy(dnsOverVpnEnabled = true)
            RalsavikVpnUtils.startVpn(viewModel.appContext)
            Timber.d("VPN успешно запущен после получения разрешения")
        } else {
            Timber.d("Пользователь отказал в разрешении VPN или вернулся с другим результатом")
            viewModel.settingsRepository.updateDnsOverVpnEnabled(false)
            viewModel._settingsState.value = viewModel._settingsState.value.copy(dnsOverVpnEnabled = false)
            viewModel._uiState.value = viewModel._uiState.value.copy(dnsOverVpnEnabled = false)
        }
        // Cleared on both branches, so no permission intent stays pending after any result code.
        viewModel._vpnPermissionIntent.value = null
    }
}
