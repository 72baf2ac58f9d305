package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

// Content of the "not now" text button.
internal val NotNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.not_now),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
