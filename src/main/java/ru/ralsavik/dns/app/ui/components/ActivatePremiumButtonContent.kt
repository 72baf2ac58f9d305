package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.R

// Content of the "activate premium" button.
internal val ComposableSingletonsPremiumSubscriptionDialogKt1: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(
        text = androidx.compose.ui.res.stringResource(R.string.activate_premium),
        modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp),
        style = androidx.compose.material3.MaterialTheme.typography.titleMedium
    )
}
