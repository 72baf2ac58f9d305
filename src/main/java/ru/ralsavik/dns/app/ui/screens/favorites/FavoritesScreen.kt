/*
 * Builds the favourites screen around one view model. It collects uiState and keeps local flags
 * for the search bar and three dialogs. Search text lives in local state and an effect pushes it
 * to the view model. Sort, filter and clear choices reach the view model through small action
 * helpers, and the view model's state decides what is drawn. The body shows a category chip row
 * when categories exist, then a status message or the animated list, which receives the navigation
 * lambda, view model and snackbar host. Each of the three dialogs is composed after the scaffold,
 * only while its flag is true.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.navigation.NavDestinations
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel
import ru.ralsavik.dns.app.ui.viewmodels.SortOrder

/**
 * Экран избранных новостей: поиск, сортировка, фильтр по категории, удаление одной новости
 * и очистка всего избранного с подтверждением. Нажатие на новость открывает её подробности.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    navController: NavController,
    viewModel: FavoritesViewModel = hiltViewModel()
) {
    val uiState = viewModel.uiState.collectAsState()
    val showSearchBar = remember { mutableStateOf(false) }
    // Seeded once from the view model's query. remember ignores later uiState changes, so the
    // state that typing produces never overwrites the text being typed.
    val searchQuery = remember { mutableStateOf(uiState.value.searchQuery) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showFilterDialog = remember { mutableStateOf(false) }
    val showClearConfirmDialog = remember { mutableStateOf(false) }
    // The host is remembered so queued snackbars survive recomposition. The host and snackbarScope
    // are both handed to FavoritesListContent, and the scope is cancelled when the screen leaves
    // composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()

    // Поле поиска пишет в searchQuery, а фильтрует ViewModel
    LaunchedEffect(searchQuery.value) {
        // Keyed on the text, so the effect restarts on every change and each keystroke calls
        // setSearchQuery. It also runs once on entry with the seeded value.
        viewModel.setSearchQuery(searchQuery.value)
    }

    // Ссылка идёт в маршрут одним закодированным сегментом, как в диплинке MainScreen
    val navigateToNewsDetail: (String) -> Unit = { link ->
        val encodedLink = URLEncoder.encode(link, StandardCharsets.UTF_8.toString())
        navController.navigate("${NavDestinations.NewsDetail.route}/$encodedLink")
    }

    // The title slot gets SearchBarOrTitle with the search flag, query and uiState. The actions
    // slot passes the search flag and the three dialog flags to TopBarActions, invoked with the
    // RowScope receiver.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchBarOrTitle(showSearchBar, searchQuery, uiState)() },
                actions = {
                    TopBarActions(showSearchBar, showSortDialog, showFilterDialog, showClearConfirmDialog)(this)
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            val state = uiState.value
            // When there are no categories, no chip row is composed at all, and the list starts
            // right under the top bar.
            if (state.categories.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Categories are copied with toList for this items overload, and the chip
                    // order follows that collection.
                    items(state.categories.toList()) { category ->
                        val selected = category == state.filterCategory
                        // Selection compares the stored category string with filterCategory. The
                        // label shows the readable name from RssCategories, or the raw string when
                        // that name is unknown.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                // Повторное нажатие на выбранную категорию снимает фильтр
                                if (selected) {
                                    ClearFilterCategory(viewModel)()
                                } else {
                                    FilterCategoryChipAction(viewModel::setFilterCategory, category)
                                }
                            },
                            label = { Text(RssCategories.getCategoryByUrl(category) ?: category) }
                        )
                    }
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                // The first match wins: loading beats an error, and an error beats an empty list.
                // For example, isLoading together with an errorMessage shows only the spinner.
                when {
                    state.isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    state.errorMessage != null -> Text(
                        text = state.errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp)
                    )
                    // favoriteCount of 0 means nothing is saved. With, say, 5 saved items and a
                    // search matching none, favorites is empty and the no_favorites text is shown
                    // instead.
                    state.favorites.isEmpty() -> Text(
                        // Пустое избранное и пустой результат поиска/фильтра различаются
                        text = stringResource(
                            if (state.favoriteCount == 0) R.string.favorites_empty else R.string.no_favorites
                        ),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp)
                    )
                }
                // Полное имя: внутри Column иначе выбирается ColumnScope.AnimatedVisibility
                androidx.compose.animation.AnimatedVisibility(visible = state.favorites.isNotEmpty() && state.errorMessage == null) {
                    // This sits outside the when, so a reload with favorites present composes both
                    // the spinner and the list. The list is drawn later and covers the spinner.
                    FavoritesListContent(
                        uiState = uiState,
                        navigateToNewsDetail = navigateToNewsDetail,
                        viewModel = viewModel,
                        snackbarScope = snackbarScope,
                        snackbarHostState = snackbarHostState
                    )
                }
            }
        }
    }

    // Composed only while the flag is true. Picking an order through the callback below or
    // dismissing the dialog clears the flag.
    if (showSortDialog.value) {
        // Stores the chosen order in the view model, then closes the dialog.
        val onSortOrderSelected: (SortOrder) -> Unit = { sortOrder ->
            viewModel.setSortOrder(sortOrder)
            showSortDialog.value = false
        }
        // Each row compares this value with its own SortOrder, so only the row matching the
        // current order shows as selected.
        val current = uiState.value.sortOrder
        AlertDialog(
            onDismissRequest = { showSortDialog.value = false },
            title = { Text("Сортировка") },
            text = {
                Column {
                    DialogChoice("Сначала новые", current == SortOrder.NEWEST_FIRST) {
                        NewestFirstAction(onSortOrderSelected)
                    }
                    DialogChoice("Сначала старые", current == SortOrder.OLDEST_FIRST) {
                        OldestFirstAction(onSortOrderSelected)
                    }
                    DialogChoice("По алфавиту", current == SortOrder.ALPHABETICAL) {
                        AlphabeticalAction(onSortOrderSelected)
                    }
                    // Here onClick is a remembered value. remember without keys keeps the first
                    // result while the dialog stays composed, and closing the dialog drops it.
                    DialogChoice(
                        "По категориям",
                        current == SortOrder.CATEGORY,
                        remember { CategorySortAction(onSortOrderSelected) }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showSortDialog.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    if (showFilterDialog.value) {
        // Stores the picked category as the filter in the view model and closes the dialog.
        val onCategorySelected: (String) -> Unit = { category ->
            viewModel.setFilterCategory(category)
            showFilterDialog.value = false
        }
        // null means no filter, which marks the all-categories row as selected.
        val current = uiState.value.filterCategory
        // The body scrolls because it grows by one row per category, plus the all-categories row.
        AlertDialog(
            onDismissRequest = { showFilterDialog.value = false },
            title = { Text(stringResource(R.string.select_category)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Runs the function returned by ClearFilterCategoryFromMenu, then hides the
                    // dialog directly.
                    DialogChoice("Все категории", current == null) {
                        ClearFilterCategoryFromMenu(viewModel)()
                        showFilterDialog.value = false
                    }
                    // Reads categories from the latest uiState. Labels use the same name lookup as
                    // the chips.
                    uiState.value.categories.forEach { category ->
                        DialogChoice(RssCategories.getCategoryByUrl(category) ?: category, current == category) {
                            FilterCategoryAction(onCategorySelected, category)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showFilterDialog.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Both dismissing the dialog from outside and the Cancel button use ClearConfirmDismiss with
    // the same dialog flag.
    if (showClearConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = ClearConfirmDismiss(showClearConfirmDialog),
            title = { Text(stringResource(R.string.confirm_delete)) },
            text = { Text("Удалить все новости из избранного?") },
            confirmButton = {
                TextButton(onClick = { ClearFavoritesConfirmAction(viewModel, showClearConfirmDialog) }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = ClearConfirmDismiss(showClearConfirmDialog)) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

/**
 * Строка выбора в диалоге: переключатель и подпись, нажатие на всю строку вызывает onClick.
 */
@Composable
private fun DialogChoice(text: String, selected: Boolean, onClick: () -> Unit) {
    // selectable makes the whole row one tap target and exposes selection semantics to
    // accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio button gets the same onClick, so tapping the circle acts just like tapping the
        // row.
        RadioButton(selected = selected, onClick = onClick)
        Text(text = text, modifier = Modifier.padding(start = 8.dp))
    }
}
