/*
 * Holds one reusable composable that draws the outlined dark-mode icon.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

/**
 * Created once as a top-level val; its screen-reader label is the localized change-theme string.
 */
internal val ThemeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.DarkMode,
        contentDescription = stringResource(R.string.change_theme)
    )
}
