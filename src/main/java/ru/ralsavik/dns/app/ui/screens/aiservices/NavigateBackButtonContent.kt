/*
 * Draws a back-arrow icon button that calls the onNavigateBack callback given at construction when
 * clicked, with a fixed Russian content description as its accessibility label.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigateBackButtonContent(private val onNavigateBack: () -> Unit) { @Composable operator fun invoke() { IconButton(onClick = onNavigateBack) { Icon( Icons.Default.ArrowBack, contentDescription = "Назад" ) } } }
