/*
 * Renders the same close label as CloseButtonText;
 * SettingsScreenSingletons.closeDialogButtonContent wraps it.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloseDialogButtonText() {
    Text("Закрыть")
}
