package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

/**
 * Search icon, announced to screen readers with the localized search string.
 */
internal val ComposableSingletonsTopAppBarKt1: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Outlined.Search,
        contentDescription = androidx.compose.ui.res.stringResource(R.string.search)
    )
}
