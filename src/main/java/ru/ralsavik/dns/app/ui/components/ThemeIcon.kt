package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

/**
 * Dark-mode icon for the theme switch, labeled with the localized change-theme string.
 */
internal val ComposableSingletonsTopAppBarKt2: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Outlined.DarkMode,
        contentDescription = androidx.compose.ui.res.stringResource(R.string.change_theme)
    )
}
