/*
 * Shows an already formatted date string in the bodyMedium style. The text color is picked from
 * the theme flag, and bottom padding separates the date from what follows.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class NewsDetailScreenDate(
    private val isDarkTheme: Boolean,
    private val formattedDate: String,
) {
    @Composable
    fun Content() {
        Text(
            text = formattedDate,
            style = MaterialTheme.typography.bodyMedium,
            color =
                if (isDarkTheme) {
                    Color(0xFFA1A1A1)
                } else {
                    Color.Black
                },
            modifier =
                Modifier.padding(
                    bottom = 16.dp,
                ),
        )
    }
}
