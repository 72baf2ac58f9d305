package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

/**
 * Back arrow from the default (filled) set, labeled with the localized back string.
 */
internal val ComposableSingletonsTopAppBarKt4: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.ArrowBack,
        contentDescription = androidx.compose.ui.res.stringResource(R.string.back)
    )
}
