/*
 * Renders the body of the DNS-over-VPN card from one snapshot of uiState. The parts are a header
 * row with icon, texts and switch, a status line, an optional Premium button and an optional error
 * line. Reading uiState.value subscribes this composable, so every new state redraws the whole
 * card. Both MutableState parameters belong to the caller; here they are only passed on to
 * AiServicesToggleHandler, together with the view model and context. The Premium button calls
 * viewModel.showPremiumDialog, and AiServicesScreen shows its dialog while
 * uiState.showPremiumDialog is true.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesUiState
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

/**
 * Карточка DNS через VPN: переключатель, его состояние и предложение Premium, если подписки нет.
 * The switch goes through AiServicesToggleHandler, so enabling without a valid license opens the
 * license screen instead.
 */
@Composable
internal fun AiServicesCardContent(
    uiState: State<AiServicesUiState>,
    isLicenseValid: MutableState<Boolean>,
    viewModel: AiServicesViewModel,
    context: Context,
    showLicenseScreen: MutableState<Boolean>
) {
    val state = uiState.value
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.Security,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts all the width left after the icon, gaps and switch. Long
            // text therefore wraps instead of pushing the switch off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.ai_services_vpn_title),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.ai_services_vpn_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch only mirrors dnsOverVpnEnabled and never flips itself. It moves only when
            // a new state arrives after the handler has run.
            Switch(
                checked = state.dnsOverVpnEnabled,
                onCheckedChange = AiServicesToggleHandler(viewModel, context, isLicenseValid, showLicenseScreen)
            )
        }
        Spacer(Modifier.height(8.dp))
        // The status line reads the same flag as the switch, so the two always agree within one
        // composition.
        Text(
            text = stringResource(
                if (state.dnsOverVpnEnabled) R.string.ai_services_enabled else R.string.ai_services_disabled
            ),
            style = MaterialTheme.typography.bodyMedium
        )
        // Shown only while no Premium subscription is active. The method reference serves directly
        // as onClick.
        if (!state.premiumActive) {
            TextButton(onClick = viewModel::showPremiumDialog, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.get_premium_access))
            }
        }
        // Nothing is drawn when errorMessage is null. Otherwise the message appears in the theme's
        // error colour below the other lines.
        state.errorMessage?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
