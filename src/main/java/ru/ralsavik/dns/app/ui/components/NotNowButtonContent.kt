package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import ru.ralsavik.dns.app.R

// Content of the "not now" text button.
internal val ComposableSingletonsPremiumSubscriptionDialogKt2: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = androidx.compose.ui.res.stringResource(R.string.not_now),
        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
    )
}
