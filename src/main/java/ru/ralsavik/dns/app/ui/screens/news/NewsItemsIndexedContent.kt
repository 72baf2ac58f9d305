/*
 * Draws one news item of a lazy list, picked by index, as a card. Clicks on the card and its
 * favorite control go to the supplied callbacks. The card moves to a new position with a bouncy
 * spring animation.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.ui.components.NewsItemCard

internal class NewsItemsIndexedContent(
    private val items: List<NewsItem>,
    private val appFontScale: State<Float>,
    private val onNewsItemClick: (NewsItem) -> Unit,
    private val onFavoriteClick: (NewsItem) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be a valid position in items, or List.get throws.
        val item = items[index]
        // Keying on the link ties the card's remembered state to the item rather than to its slot.
        androidx.compose.runtime.key(item.link) {
            NewsItemCard(
                item = item,
                screenScale = appFontScale.value,
                onClick = { onNewsItemClick(item) },
                onFavoriteClick = onFavoriteClick,
                modifier = Modifier.animateItemPlacement(
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f)
                ),
            )
        }
    }
}
