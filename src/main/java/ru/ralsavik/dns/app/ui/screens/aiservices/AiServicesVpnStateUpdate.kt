/*
 * Forwards the current VPN running state to the view model unchanged.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

internal fun AiServicesVpnStateUpdate(viewModel: AiServicesViewModel, isVpnRunning: Boolean) {
    viewModel.updateVpnState(isVpnRunning)
}
