/*
 * Shows the favorites from the view model's UI state as a padded lazy column with 16 dp gaps
 * between rows. Each row builds its click handler with OpenNewsDetail and the navigation callback.
 * Removing a row asks the view model to drop that item, then shows a snackbar in the coroutine
 * scope the caller supplies.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesUiState
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel

/**
 * Reading uiState.value during composition subscribes this function, so each new favorites list
 * recomposes the column.
 */
@Composable
internal fun AnimatedVisibilityScope.FavoritesListContent(
    uiState: State<FavoritesUiState>,
    navigateToNewsDetail: (String) -> Unit,
    viewModel: FavoritesViewModel,
    snackbarScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = rememberLazyListState(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Rows are keyed by link so each row keeps its state when others are removed; Compose
        // rejects duplicate keys, so the link must be unique (it is, in the news table).
        items(
            items = uiState.value.favorites,
            key = NewsLinkSelector
        ) { item ->
            FavoriteNewsItem(
                newsItem = item,
                onClick = OpenNewsDetail(navigateToNewsDetail, item),
                onRemoveFromFavorites = {
                    viewModel.removeFromFavorites(item)
                    // Confirm the removal to the user
                    snackbarScope.launch {
                        // showSnackbar suspends until the snackbar is dismissed, so it runs in a
                        // launched coroutine rather than in the click handler itself.
                        snackbarHostState.showSnackbar("\u041d\u043e\u0432\u043e\u0441\u0442\u044c \u0443\u0434\u0430\u043b\u0435\u043d\u0430 \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e")
                    }
                }
            )
        }
    }
}
