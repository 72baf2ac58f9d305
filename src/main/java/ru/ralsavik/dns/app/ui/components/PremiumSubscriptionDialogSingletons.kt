package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Getters hand back the same top-level lambda on every read, never a new instance.
 */
internal object ComposableSingletonsPremiumSubscriptionDialogKt {
    internal val lambda_1: @Composable RowScope.() -> Unit
        get() = ComposableSingletonsPremiumSubscriptionDialogKt1

    internal val lambda_2: @Composable RowScope.() -> Unit
        get() = ComposableSingletonsPremiumSubscriptionDialogKt2
}
