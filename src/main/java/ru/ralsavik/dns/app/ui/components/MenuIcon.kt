package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

/**
 * Menu icon from the default (filled) set, labeled with the localized menu string.
 */
internal val ComposableSingletonsTopAppBarKt5: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Menu,
        contentDescription = androidx.compose.ui.res.stringResource(R.string.menu)
    )
}
