/*
 * Turns a Boolean toggle into a mode change through the view model: on selects PROXY_PAC, off
 * selects DNS_ONLY. Before turning on, it asks VpnService.prepare whether system consent is still
 * needed.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.ui.viewmodels.VpnModeViewModel

internal class VpnModeToggleHandler(
	private val context: Context,
	private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
	private val viewModel: VpnModeViewModel,
) : (Boolean) -> Unit {

	override fun invoke(enabled: Boolean) {

		if (enabled) {

			// A non-null intent means the user still has to grant VPN permission
			val intent = VpnService.prepare(context)

			if (intent != null) {

				// The mode is not switched here, so the launcher's result callback must do it
				// after consent.
				launcher.launch(intent)
			}
			else {

				viewModel.switchMode(VpnMode.PROXY_PAC)
			}
		}
		else {

			viewModel.switchMode(VpnMode.DNS_ONLY)
		}
	}
}
