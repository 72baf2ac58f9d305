/*
 * Holds fixed composable lambdas that capture no state, used to build a subscription-required
 * screen: a title text, a top app bar, a lock icon, a column listing subscription benefits, and
 * two label texts. lambda-2 passes lambda-1 as its title, and object properties initialize in
 * declaration order, so lambda-1 must stay declared before lambda-2. lambda-3, lambda-4, lambda-5
 * and lambda-6 have AnimatedVisibilityScope, ColumnScope or RowScope receivers. Each of these can
 * only be passed to a slot that provides that receiver. All colors and text styles come from
 * MaterialTheme at composition time.
 */
package ru.ralsavik.dns.app.ui.screens.licensing

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the license block screen that capture nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
object `ComposableSingletons$LicenseBlockScreenKt` {

    internal val `lambda-1`: @Composable () -> Unit = {
        Text(
            "Подписка требуется",
        )
    }

    /**
     * The container takes surfaceVariant at alpha 0.5f, so it is semi-transparent, while the title
     * uses the opaque onSurfaceVariant.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        TopAppBar(
            title = `lambda-1`,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                    alpha = 0.5f
                ),
                titleContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
    }

    /**
     * Padding comes after size, so the 24.dp bottom inset lies inside the 120.dp box. This leaves
     * a 120 by 96 dp area for the icon, not extra space below it.
     */
    internal val `lambda-3`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier
                .size(120.dp)
                .padding(bottom = 24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The nested Column adds its own 20.dp inset and left-aligns its children, whatever alignment
     * the outer ColumnScope uses.
     */
    internal val `lambda-4`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Преимущества подписки:",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The 16.dp gap separates the bold heading from the first FeatureItem.
            Spacer(modifier = Modifier.height(16.dp))
            FeatureItem(
                text = "Полная геоблокировка сервисов",
                icon = Icons.Outlined.CheckCircle,
            )
            FeatureItem(
                text = "Безопасность и приватность",
                icon = Icons.Filled.Security,
            )
            FeatureItem(
                text = "Премиум-поддержка приложения",
                icon = Icons.Filled.Star,
            )
        }
    }

    /**
     * onPrimary is the Material color meant for content drawn on a primary-colored surface.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Приобрести подписку",
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * This label uses titleSmall and onSurfaceVariant, so it looks less prominent than the
     * titleMedium label in lambda-5.
     */
    internal val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Не сейчас",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
