package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title text, reached through connectionModeTitle of VpnModeSettingsScreenSingletons.
 */
@Composable
internal fun ConnectionModeTitle() { Text("Режим соединения") }
