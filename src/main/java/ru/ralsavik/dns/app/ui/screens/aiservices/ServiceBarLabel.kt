/*
 * Shows the service's name as plain text; its body matches ServiceTabLabel.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.data.model.AiService

internal class ServiceBarLabel(private val service: AiService) { @Composable operator fun invoke() { Text(text = service.name) }
}
