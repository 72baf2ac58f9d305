/*
 * Renders the service's name as a Text composable for use as a tab label.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.data.model.AiService

internal class ServiceTabLabel(private val service: AiService) { @Composable operator fun invoke() { Text(text = service.name) }
}
