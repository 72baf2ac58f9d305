/*
 * Holds one reusable composable that draws the filled menu icon.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

/**
 * Created once as a top-level val; its screen-reader label is the localized menu string.
 */
internal val MenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Menu,
        contentDescription = stringResource(R.string.menu)
    )
}
