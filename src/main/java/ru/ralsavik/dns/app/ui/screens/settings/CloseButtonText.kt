/*
 * Renders the close label as Text; callable only inside a RowScope, such as a button.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Подпись кнопки "Закрыть".
@Composable
internal fun RowScope.CloseButtonText() {
    Text("Закрыть")
}
