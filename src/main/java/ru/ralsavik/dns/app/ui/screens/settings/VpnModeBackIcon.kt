/*
 * Back-arrow icon with a content description for screen readers;
 * VpnModeSettingsScreenSingletons.backIcon calls it.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VpnModeBackIcon() { Icon(Icons.Default.ArrowBack, "Назад") }
