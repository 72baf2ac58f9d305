/*
 * Lays out one favourite as a clickable card: an optional image on top, a title capped at three
 * lines, then a row with date, category badge and remove button. Every value comes from the
 * NewsItem. The card keeps no state of its own and reports both actions through its two callbacks.
 * The badge shows a readable name when RssCategories recognises the stored value, and the raw
 * string otherwise.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.ui.components.EnhancedAsyncImage

/**
 * Карточка избранной новости: картинка, заголовок, дата, категория и кнопка «убрать из избранного».
 * Нажатие на карточку вызывает onClick, нажатие на сердечко — onRemoveFromFavorites.
 */
@Composable
internal fun FavoriteNewsItem(
    newsItem: NewsItem,
    onClick: () -> Unit,
    onRemoveFromFavorites: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // An empty imageUrl skips the image and its 160 dp slot entirely, so cards without
            // pictures are shorter.
            if (newsItem.imageUrl.isNotEmpty()) {
                EnhancedAsyncImage(
                    newsItem.imageUrl,
                    contentDescription = newsItem.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .padding(bottom = 8.dp)
                )
            }
            Text(
                text = newsItem.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No date is drawn when pubDate is null. The pattern gives day.month.year
                // hours:minutes in the device's default time zone.
                newsItem.pubDate?.let { date ->
                    Text(
                        text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(date),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (newsItem.category.isNotEmpty()) {
                    // В category хранится адрес RSS-ленты: показываем название категории, если оно известно
                    val categoryName = RssCategories.getCategoryByUrl(newsItem.category) ?: newsItem.category
                    Surface(
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Column {
                            // FavoriteCategoryText returns a ColumnScope content lambda, which is
                            // invoked here with this Column as its receiver.
                            FavoriteCategoryText(categoryName)(this)
                        }
                    }
                }
                // The weighted spacer takes all the remaining width, pushing the heart button to
                // the row's end however short the date and badge are.
                Spacer(modifier = Modifier.weight(1f))
                // The icon button handles its own taps, so tapping the heart does not also trigger
                // the card's onClick.
                IconButton(onClick = onRemoveFromFavorites) {
                    Icon(
                        imageVector = Icons.Filled.Favorite,
                        contentDescription = stringResource(R.string.remove_from_favorites),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}
