/*
 * Holds two mutable composable lambdas that delegate to ConnectionModeTitle and VpnModeBackIcon,
 * so callers can read or reassign them.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.runtime.Composable

object VpnModeSettingsScreenSingletons {
    internal var connectionModeTitle: @Composable () -> Unit = {
        ConnectionModeTitle()
    }

    internal var backIcon: @Composable () -> Unit = {
        VpnModeBackIcon()
    }
}
