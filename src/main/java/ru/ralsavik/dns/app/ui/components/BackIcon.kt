/*
 * Holds one reusable composable that draws the filled back-arrow icon.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

/**
 * Created once as a top-level val; its screen-reader label is the localized back string.
 */
internal val BackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.back)
    )
}
