/*
 * Draws one news entry as a clickable card: an optional image on top, then a padded column with
 * the title, a row that pairs the publication date with a favorite toggle, and an optional
 * description. Taps on the card go to onClick. The heart button passes the item to
 * onFavoriteClick, so a caller can open the article or change its favorite flag as two separate
 * actions.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.util.DateTimeUtils

/**
 * Карточка новости в списке: изображение, заголовок, дата, краткое описание и кнопка избранного.
 * Размеры шрифтов умножаются на [screenScale] (масштаб текста из настроек).
 */
@Composable
fun NewsItemCard(
    item: NewsItem,
    screenScale: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFavoriteClick: (NewsItem) -> Unit = {}
) {
    // Typography is read once, and each text style below multiplies its base font size by
    // screenScale; for example, with screenScale 1.25 a 16sp base becomes 20sp.
    val typography = MaterialTheme.typography
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Column {
            // Без адреса изображения карточка остаётся текстовой
            if (item.imageUrl.isNotBlank()) {
                // The modifier asks for a full-width area 180dp tall, and the title doubles as the
                // image's accessibility description.
                EnhancedAsyncImage(
                    model = item.imageUrl,
                    contentDescription = item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                )
            }
            Column(modifier = Modifier.padding(12.dp)) {
                // The title is bold and capped at three lines with an ellipsis, so a long headline
                // cannot push the date row and description far down the card.
                Text(
                    text = item.title,
                    style = typography.titleMedium.copy(
                        fontSize = typography.titleMedium.fontSize * screenScale,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null pubDate gives an empty string instead of removing the Text, so the
                    // row keeps its shape. weight(1f) gives the date all remaining width and
                    // pushes the favorite button to the end.
                    Text(
                        text = item.pubDate?.let { DateTimeUtils.formatToDisplayDate(it) } ?: "",
                        style = typography.bodySmall.copy(fontSize = typography.bodySmall.fontSize * screenScale),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f)
                    )
                    // Both the icon and its accessibility label follow item.isFavorite: a filled
                    // heart with the remove label when set, and an outline with the add label
                    // otherwise. The card never flips the flag itself, so the caller must supply
                    // an updated item for the icon to change.
                    IconButton(onClick = { onFavoriteClick(item) }) {
                        Icon(
                            imageVector = if (item.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = stringResource(
                                if (item.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites
                            )
                        )
                    }
                }
                // Blank or whitespace-only descriptions are skipped entirely. Other descriptions
                // are cut to four lines with an ellipsis.
                if (item.description.isNotBlank()) {
                    Text(
                        text = item.description,
                        style = typography.bodyMedium.copy(fontSize = typography.bodyMedium.fontSize * screenScale),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
