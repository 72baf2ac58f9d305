/*
 * Shows the selected item's title in the app bar on a single line, ending with an ellipsis when it
 * is too long.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import ru.ralsavik.dns.app.data.model.NewsItem

internal class NewsDetailScreenTitle(
    private val selectedNews: NewsItem?,
) {
    @Composable
    fun Content() {
        Text(
            text = selectedNews?.title ?: "",
            maxLines = 1,
            overflow =
                TextOverflow
                    .Ellipsis,
        )
    }
}
