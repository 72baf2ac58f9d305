package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable-лямбды экрана настроек, хранимые как синглтоны.
object SettingsScreenSingletons {
    /**
     * Each field holds one shared instance, so callers get the same reference on every
     * recomposition. Content of the "clear news cache" button.
     */
    internal var clearNewsCacheButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Очистить кэш новостей")
    }

    /**
     * Premium section card while the subscription is active.
     */
    internal var premiumActiveCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            Icon(Icons.Filled.Verified, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("Premium-подписка активна", style = MaterialTheme.typography.titleMedium)
            Text(
                "DNS-VPN и другие премиум-функции доступны.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Content of the premium section's purchase button.
    internal var purchasePremiumButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Star, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Оформить Premium")
    }

    // Confirm button of the subscription-required dialog.
    internal var subscribeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Оформить подписку")
    }

    // Title of the subscription-required dialog.
    internal var subscriptionRequiredTitle: @Composable () -> Unit = {
        Text("Требуется Premium-подписка")
    }

    /**
     * Fields are var, so assigning one replaces the content for every later reader.
     */
    internal var subscriptionRequiredText: @Composable () -> Unit = {
        VpnPremiumRequiredContent()
    }

    internal var closeButtonContent: @Composable RowScope.() -> Unit = {
        CloseButtonText()
    }

    internal var closeDialogButtonContent: @Composable RowScope.() -> Unit = {
        CloseDialogButtonText()
    }

    // Title of the default category dialog.
    internal var defaultCategoryDialogTitle: @Composable () -> Unit = {
        Text("Категория по умолчанию")
    }

    /**
     * Premium section text while there is no subscription; the purchase button follows it.
     */
    internal var premiumOfferText: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
            Text("Premium", style = MaterialTheme.typography.titleMedium)
            Text(
                "Подписка открывает DNS-VPN: доступ к AI-сервисам и сайтам, недоступным в вашем регионе.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
