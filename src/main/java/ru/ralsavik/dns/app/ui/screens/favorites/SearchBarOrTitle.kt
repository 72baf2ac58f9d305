/*
 * Reads the three states its owner passes in and picks the top bar content on each composition.
 * The flag, the query and the UI state are all read through .value inside invoke, so Compose
 * recomposes this content when any of them changes. Typing writes back into the same query state
 * through SearchQueryChange.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesUiState

// Top bar title: a search field while searching, otherwise the title with the favorites count.
internal class SearchBarOrTitle(
    private val showSearchBarDelegate: MutableState<Boolean>,
    private val searchQueryDelegate: MutableState<String>,
    private val uiStateDelegate: State<FavoritesUiState>
) {
    @Composable
    operator fun invoke() {
        if (showSearchBarDelegate.value) {
            val searchQuery = searchQueryDelegate.value
            val modifier = Modifier.fillMaxWidth()
            // A key-less remember keeps one SearchQueryChange across recompositions, so the field
            // always gets the same handler instance. It also keeps the delegate it captured the
            // first time.
            val onQueryChange = remember { SearchQueryChange(searchQueryDelegate) }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onQueryChange,
                modifier = modifier,
                placeholder = { Text("Поиск...") },
                singleLine = true
            )
        } else {
            val favoriteCount = uiStateDelegate.value.favoriteCount
            // A positive count appears in parentheses: for example, 5 gives Избранное (5). A count
            // of zero or less falls through to the string resource.
            val title = if (favoriteCount > 0) {
                StringBuilder().append("Избранное (")
                    .append(uiStateDelegate.value.favoriteCount)
                    .append(')').toString()
            } else {
                stringResource(R.string.favorites)
            }
            Text(title)
        }
    }
}
