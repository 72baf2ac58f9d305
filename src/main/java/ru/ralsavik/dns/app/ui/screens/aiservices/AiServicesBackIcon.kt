/*
 * Shows the filled back-arrow icon with an accessibility label. It draws no button and handles no
 * taps itself.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Стрелка «Назад» для верхней панели экрана AI-сервисов.
 */
@Composable
internal fun AiServicesBackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}
