/*
 * Handles a chosen VPN mode by logging it with Timber, then passing it to the view model's
 * switchMode.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.ui.viewmodels.VpnModeViewModel
import timber.log.Timber

internal class VpnModeSelectionHandler(
	private val viewModel: VpnModeViewModel,
) : (VpnMode) -> Unit {

	override fun invoke(mode: VpnMode) {

		Timber.d("VpnModeSettingsScreen: Выбран режим $mode")
		viewModel.switchMode(mode)
	}
}
