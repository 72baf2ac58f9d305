/*
 * Draws an 18 dp icon from the service's drawable resource for a bar item.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.data.model.AiService

/**
 * A resource id of 0 draws nothing. The icon has a null content description, so accessibility
 * services skip it.
 */
internal class ServiceBarIcon(private val service: AiService) { @Composable operator fun invoke() { /* иконки из resources */ if (service.iconResId != 0) { Icon( painter = painterResource(id = service.iconResId), contentDescription = null, modifier = Modifier.size(18.dp) ) } }
}
