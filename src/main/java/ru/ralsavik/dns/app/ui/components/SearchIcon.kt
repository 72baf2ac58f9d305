/*
 * Holds one reusable composable that draws the outlined search icon.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

/**
 * Created once as a top-level val; its screen-reader label is the localized search string.
 */
internal val SearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = stringResource(R.string.search)
    )
}
