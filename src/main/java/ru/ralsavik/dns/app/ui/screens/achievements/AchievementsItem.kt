/*
 * Draws one badge as a padded, full-width row, with the icon on the left and a column of title and
 * description beside it. The caller supplies both colours, so one item serves locked and unlocked
 * badges alike. Only badge.unlocked chooses which colour the icon gets.
 */
package ru.ralsavik.dns.app.ui.screens.achievements

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.ralsavik.dns.app.domain.model.Badge

/**
 * Содержимое карточки значка: иконка, название и условие получения.
 * Иконка полученного значка окрашена в primary, ещё не полученного — в приглушённый variant.
 */
@Composable
internal fun AchievementsItem(
    badge: Badge,
    primary: Color,
    variant: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // badgeIcon looks up the vector from badge.iconName. contentDescription is null, so screen
        // readers skip the icon and read the title and description instead.
        Icon(
            imageVector = badgeIcon(badge.iconName),
            contentDescription = null,
            tint = if (badge.unlocked) primary else variant,
            modifier = Modifier.size(40.dp)
        )
        Spacer(modifier = Modifier.width(16.dp))
        // Without a weight, the column still gets the width left after the 40 dp icon and the 16
        // dp gap, so long titles wrap instead of widening the row.
        Column {
            Text(text = badge.title, style = MaterialTheme.typography.titleMedium)
            Text(text = badge.description, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
