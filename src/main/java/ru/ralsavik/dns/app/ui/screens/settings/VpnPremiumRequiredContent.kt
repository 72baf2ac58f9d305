/*
 * Builds a top-aligned column with a star icon and two centered paragraphs saying DNS-VPN needs an
 * active Premium subscription; SettingsScreenSingletons.subscriptionRequiredText shows it as
 * dialog text.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Сообщение о том, что DNS-VPN требует Premium-подписки.
@Composable
internal fun VpnPremiumRequiredContent() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // fillMaxWidth followed by wrapContentWidth centers the icon even though the column aligns
        // children to the start; size comes before padding, so the 16 dp bottom padding sits
        // inside the 48 dp box and leaves 32 dp of height for the star.
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .size(48.dp)
                .padding(bottom = 16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // The 8 dp bottom padding separates this main message from the smaller secondary note
        // below.
        Text(
            "DNS-VPN доступен только для пользователей с активной Premium-подпиской через RuStore.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        Text(
            "Оформите подписку, чтобы получить доступ к этой и другим премиум-функциям.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
