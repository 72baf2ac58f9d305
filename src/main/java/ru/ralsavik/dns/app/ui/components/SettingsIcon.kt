package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

/**
 * Settings icon, announced to screen readers with the localized settings string.
 */
internal val ComposableSingletonsTopAppBarKt3: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Outlined.Settings,
        contentDescription = androidx.compose.ui.res.stringResource(R.string.settings)
    )
}
