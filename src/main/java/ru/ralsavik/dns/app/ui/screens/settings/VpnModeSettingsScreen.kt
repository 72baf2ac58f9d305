/*
 * Draws the connection-mode screen from six flows of VpnModeViewModel. The screen has a radio list
 * with one row per VpnMode entry, a backup-server switch tied to PROXY_PAC, an auto-switch switch,
 * a status block and reconnect and disconnect buttons. While isLoading is true, the mode rows, the
 * backup switch and both buttons are disabled and a progress bar shows. Click handlers are
 * remembered objects keyed on their inputs. An activity-result launcher carries VPN consent, and a
 * successful result switches to PROXY_PAC.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.ui.viewmodels.VpnModeViewModel

/**
 * Экран режима соединения (маршрут `vpn_mode_settings`): только DNS, запасной сервер (PAC)
 * или отключено, автоматический выбор режима, состояние подключения и ошибка.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnModeSettingsScreen(
    onBack: () -> Unit,
    viewModel: VpnModeViewModel = hiltViewModel(),
) {
    // The context is used only to build the backup-server toggle handler, which is re-created when
    // the context changes.
    val context = LocalContext.current
    // Each flow emission recomposes the screen. currentMode and isLoading together decide which
    // controls are selected and enabled.
    val currentMode by viewModel.currentMode.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val connectionError by viewModel.connectionError.collectAsState()
    val proxyConfig by viewModel.proxyConfig.collectAsState()
    val isAutoSwitchEnabled by viewModel.isAutoSwitchEnabled.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // После согласия пользователя на VPN включается запасной сервер
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK switches the mode. A cancelled or refused consent leaves currentMode
            // as it was.
            viewModel.switchMode(VpnMode.PROXY_PAC)
        }
    }
    // Keyed on the view model, so the mode rows call the same handler instance across
    // recompositions.
    val onModeSelected = remember(viewModel) { VpnModeSelectionHandler(viewModel) }
    // Keyed on all three inputs, so a new context, launcher or view model produces a fresh handler
    // instead of one that keeps the old references.
    val onBackupServerToggle = remember(context, launcher, viewModel) {
        VpnModeToggleHandler(context, launcher, viewModel)
    }
    // Rebuilt only when onBack changes.
    val navigationIcon = remember(onBack) { VpnModeBackButton(onBack) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = VpnModeSettingsScreenSingletons.connectionModeTitle,
                // Вызов члена класса: как значение типа функции класс без моста не вызывается
                navigationIcon = { navigationIcon() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Выбор режима; во время переключения выбор недоступен
            VpnMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = mode == currentMode,
                            enabled = !isLoading,
                            onClick = { onModeSelected(mode) },
                        )
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves clicks to the row's selectable modifier. The whole row
                    // is the touch target, the radio button only mirrors the state, and both use
                    // the same enabled condition.
                    RadioButton(selected = mode == currentMode, onClick = null, enabled = !isLoading)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(
                            when (mode) {
                                // The when is an expression, so it must cover every VpnMode entry:
                                // a new entry will not compile until it gets a string here.
                                VpnMode.DNS_ONLY -> R.string.vpn_mode_dns
                                VpnMode.PROXY_PAC -> R.string.vpn_mode_proxy_pac
                                VpnMode.DISABLED -> R.string.vpn_mode_disabled
                            }
                        ),
                    )
                }
            }

            HorizontalDivider()

            // checked is derived from currentMode, not stored. The switch is on whenever the mode
            // is PROXY_PAC, whether that mode was chosen here or in the radio list.
            VpnModeSwitchRow(
                title = stringResource(R.string.backup_server_title),
                description = stringResource(R.string.backup_server_description),
                checked = currentMode == VpnMode.PROXY_PAC,
                enabled = !isLoading,
                onCheckedChange = onBackupServerToggle,
            )
            // Unlike the other controls, this switch stays enabled while isLoading is true, and
            // its Boolean goes straight to setAutoSwitchEnabled.
            VpnModeSwitchRow(
                title = stringResource(R.string.auto_switch_vpn_mode),
                description = stringResource(R.string.auto_switch_vpn_mode_desc),
                checked = isAutoSwitchEnabled,
                enabled = true,
                onCheckedChange = viewModel::setAutoSwitchEnabled,
            )

            HorizontalDivider()

            // Состояние подключения
            Text(
                text = stringResource(R.string.vpn_status_info),
                style = MaterialTheme.typography.titleMedium,
            )
            // The bar appears only while isLoading is true, the same flag that disables the mode
            // rows, the backup switch and both buttons.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            Text(text = stringResource(if (isConnected) R.string.vpn_active else R.string.vpn_inactive))
            // Адрес прокси не показывается, только порт
            val config = proxyConfig
            // config is a local copy because the delegated proxyConfig cannot be smart-cast. The
            // port line shows only when a config exists and the mode is PROXY_PAC; for example, an
            // existing config stays hidden in DNS_ONLY mode.
            if (config != null && currentMode == VpnMode.PROXY_PAC) {
                Text(text = stringResource(R.string.proxy_pac_server_info, config.proxyPort))
            }
            // A non-null error is shown in the theme's error color, and null shows nothing.
            connectionError?.let { error ->
                Text(text = error, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons share one rule: they are disabled while loading and whenever
                // currentMode is DISABLED.
                OutlinedButton(
                    onClick = viewModel::reconnect,
                    enabled = !isLoading && currentMode != VpnMode.DISABLED,
                ) {
                    Text("Переподключить")
                }
                OutlinedButton(
                    onClick = viewModel::disconnect,
                    enabled = !isLoading && currentMode != VpnMode.DISABLED,
                ) {
                    Text("Отключить")
                }
            }
        }
    }
}

/**
 * Строка с заголовком, пояснением и переключателем.
 */
@Composable
private fun VpnModeSwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Same layout as the settings switch row, but without a spacer before the switch. The switch
    // takes an enabled flag so callers can lock it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
