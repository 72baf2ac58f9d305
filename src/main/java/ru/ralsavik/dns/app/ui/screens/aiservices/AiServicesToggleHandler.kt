/*
 * Builds the DNS-over-VPN switch handler. Enabling without a valid license only opens the license
 * screen; otherwise the view model toggles first, then starts or stops the VPN connection.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

internal fun AiServicesToggleHandler(
    viewModel: AiServicesViewModel,
    context: Context,
    isLicenseValid: MutableState<Boolean>,
    showLicenseScreen: MutableState<Boolean>
): (Boolean) -> Unit = { enable ->
    if (!isLicenseValid.value && enable) {
        showLicenseScreen.value = true
    } else {
        viewModel.toggleDnsOverVpn()
        if (enable) {
            viewModel.initiateVpnConnection(context)
        } else {
            viewModel.stopVpnConnection(context)
        }
    }
}
