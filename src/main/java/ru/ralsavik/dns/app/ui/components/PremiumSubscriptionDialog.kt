/*
 * Shows a Material alert dialog that offers Premium. It has a star icon, a title, a description
 * followed by three bulleted features, a purchase button and a "not now" button. Both button
 * contents come from PremiumSubscriptionDialogSingletons, so every recomposition passes the same
 * lambda instances instead of new ones.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R

/**
 * Диалог с предложением оформить Premium-подписку. Покупку запускает onPurchaseClick; закрытие
 * диалога в обоих случаях остаётся за вызывающим.
 */
@Composable
fun PremiumSubscriptionDialog(
    onDismiss: () -> Unit,
    onPurchaseClick: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as the "not
    // now" button, so the caller cannot tell these cases apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Filled.Star, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        title = { Text(stringResource(R.string.subscription_title)) },
        text = {
            Column {
                Text(stringResource(R.string.premium_description), style = MaterialTheme.typography.bodyMedium)
                // The bullet and its space are prefixed in code, so the feature string resources
                // hold only the feature text.
                Text("• " + stringResource(R.string.premium_feature_unblock), style = MaterialTheme.typography.bodyMedium)
                Text("• " + stringResource(R.string.premium_feature_security), style = MaterialTheme.typography.bodyMedium)
                Text("• " + stringResource(R.string.premium_feature_speed), style = MaterialTheme.typography.bodyMedium)
            }
        },
        confirmButton = {
            Button(onClick = onPurchaseClick, content = PremiumSubscriptionDialogSingletons.activatePremiumButtonContent)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = PremiumSubscriptionDialogSingletons.notNowButtonContent)
        }
    )
}
