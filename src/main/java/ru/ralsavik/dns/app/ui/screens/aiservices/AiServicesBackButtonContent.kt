/*
 * Produces a navigation slot: an icon button that calls onNavigateBack when tapped.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun AiServicesBackButtonContent(
    onNavigateBack: () -> Unit
): @Composable () -> Unit = {
    IconButton(onClick = onNavigateBack) {
        AiServicesBackIcon()
    }
}
