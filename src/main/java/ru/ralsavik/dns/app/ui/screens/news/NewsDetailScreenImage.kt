/*
 * Shows the news item's picture, loaded from its imageUrl through EnhancedAsyncImage, across the
 * full width with bottom padding.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.ui.components.EnhancedAsyncImage

internal class NewsDetailScreenImage(
    private val news: NewsItem,
) {
    @Composable
    fun Content() {
        EnhancedAsyncImage(
            model = news.imageUrl,
            contentDescription =
                news
                    .title,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        bottom = 16.dp,
                    ),
            contentScale = ContentScale.FillWidth,
        )
    }
}
