/*
 * Renders a single-row gamification summary: a star icon tinted with the theme's primary colour,
 * the level number, then the total XP with an "XP" suffix.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.domain.model.GamificationState

@Composable
fun GamificationSummary(state: GamificationState) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // A null contentDescription marks the star as decorative, so accessibility services skip
        // it and read only the two texts.
        Icon(imageVector = Icons.Filled.Star, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = state.level.toString())
        Spacer(modifier = Modifier.width(8.dp))
        // The value is interpolated as-is, so a totalXp of 1250 shows as "1250 XP".
        Text(text = "${state.totalXp} XP")
    }
}
