/*
 * Shows the news title as a bold headline. The theme's headlineSmall style is copied with only the
 * weight changed, so size and spacing still come from the MaterialTheme typography.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.ralsavik.dns.app.data.model.NewsItem

internal class NewsDetailScreenHeadline(
    private val news: NewsItem,
    private val isDarkTheme: Boolean,
) {
    @Composable
    fun Content() {
        Text(
            text = news.title,
            style =
                MaterialTheme.typography.headlineSmall
                    .copy(fontWeight = FontWeight.Bold),
            color =
                if (isDarkTheme) {
                    Color(0xFFE6E1E5)
                } else {
                    Color.Black
                },
            modifier =
                Modifier.padding(
                    bottom = 8.dp,
                ),
        )
    }
}
