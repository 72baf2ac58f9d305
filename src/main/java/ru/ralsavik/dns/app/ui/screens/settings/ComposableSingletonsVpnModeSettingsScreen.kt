package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.runtime.Composable

/**
 * Holds one shared instance per lambda, reused on every call.
 */
object `ComposableSingletons$VpnModeSettingsScreenKt` {
    internal var lambda_1: @Composable () -> Unit = {
        ConnectionModeTitle()
    }

    internal var lambda_2: @Composable () -> Unit = {
        VpnModeBackIcon()
    }
}
