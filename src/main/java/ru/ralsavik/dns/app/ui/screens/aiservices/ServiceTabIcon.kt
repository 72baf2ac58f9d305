/*
 * Chooses a 20 dp tab icon for a service: its drawable resource when one is set, otherwise a
 * Material Psychology icon for one specific service name.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.data.model.AiService

/**
 * The when has no else branch, so a service with iconResId 0 and any other name gets no icon. The
 * resource check runs first, so the named service still uses its own drawable if it has one.
 */
internal class ServiceTabIcon(private val service: AiService) { @Composable operator fun invoke() { when { /* иконки из resources */ service.iconResId != 0 -> { Icon( painter = painterResource(id = service.iconResId), contentDescription = null, modifier = Modifier.size(20.dp) ) } /* Fallback на Material Icons для Copilot */ service.name == "Microsoft Copilot" -> { Icon( imageVector = Icons.Filled.Psychology, contentDescription = null, modifier = Modifier.size(20.dp) ) } } } }
