/*
 * Renders a static informational card body: a header row with a primary-tinted info icon and a
 * small title, then a muted paragraph below it. It takes no parameters and reads only string
 * resources and theme values.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.R

/**
 * Справочная карточка: как DNS через VPN открывает доступ к AI-сервисам.
 */
@Composable
internal fun AiServicesOutlinedCardContent() {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon keeps the default 24 dp Material icon size. contentDescription is null
            // because the title next to it carries the meaning.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.ai_services_dns_title),
                style = MaterialTheme.typography.titleSmall
            )
        }
        Spacer(Modifier.height(8.dp))
        // The onSurfaceVariant colour and the small type mark this paragraph as secondary to the
        // title above.
        Text(
            text = stringResource(R.string.ai_access_restricted),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
