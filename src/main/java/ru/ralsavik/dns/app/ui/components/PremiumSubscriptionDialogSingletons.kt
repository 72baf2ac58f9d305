/*
 * Groups the premium dialog's two button contents in one object, so callers reach the shared
 * top-level lambdas by name.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object PremiumSubscriptionDialogSingletons {
    internal val activatePremiumButtonContent: @Composable RowScope.() -> Unit
        get() = ActivatePremiumButtonContent

    internal val notNowButtonContent: @Composable RowScope.() -> Unit
        get() = NotNowButtonContent
}
