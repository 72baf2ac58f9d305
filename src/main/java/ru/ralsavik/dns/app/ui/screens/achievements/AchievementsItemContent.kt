/*
 * Builds the per-index item lambda for a lazy list of badges: it looks up the badge by position,
 * tints the card by whether it is unlocked, and passes the theme colours on to AchievementsItem.
 */
package ru.ralsavik.dns.app.ui.screens.achievements

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.ralsavik.dns.app.domain.model.Badge

/**
 * The index must lie within items, since items[index] throws for an out-of-range index, so the
 * list's item count should equal items.size.
 */
internal fun AchievementsItemContent(
    items: List<Badge>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val badge = items[index]
    val primary = MaterialTheme.colorScheme.primary
    val variant = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    Card(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (badge.unlocked)
                MaterialTheme.colorScheme.primaryContainer
            else
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        AchievementsItem(
            badge = badge,
            primary = primary,
            variant = variant
        )
    }
}
