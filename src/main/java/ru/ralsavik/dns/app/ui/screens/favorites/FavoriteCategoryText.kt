/*
 * Composable that shows a category name as small body text with 8dp horizontal and 4dp vertical
 * padding. The invoke operator takes a ColumnScope argument, so callers pass the enclosing
 * column's scope explicitly.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FavoriteCategoryText(
    private val category: String
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // MaterialTheme values are read during composition, so the color and style follow the
        // active theme.
        Text(
            text = category,
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
