/*
 * Shows one category's news from NewsViewModel as a searchable, pull-to-refresh list that pages in
 * more items at its end. The view model's flows are collected into state, and items are taken only
 * from a Resource.Success. A fixed branch order then picks the list, a spinner, a no-results
 * message, an error with retry or an empty state. A drawer category change calls
 * loadNewsByCategory, and reaching the last row calls loadMoreNews unless a search is active.
 * Tapping an item calls selectNews, then navigates to the detail route with the URL-encoded link.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.navigation.NavDestinations
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel
import ru.ralsavik.dns.app.util.collectAsStateWithLifecycle
import timber.log.Timber

/**
 * Список новостей категории для маршрута news_list/{category}: поиск, «потяните, чтобы обновить»,
 * догрузка в конце списка, пустое состояние и ошибка с кнопкой «Повторить».
 * Категория из бокового меню ([selectedDrawerCategory], название) загружается при её смене.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewsListContent(
    selectedDrawerCategory: MutableState<String>,
    navController: NavController,
    viewModel: NewsViewModel = hiltViewModel()
) {
    val newsState by viewModel.newsState.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val isLoadingMore by viewModel.isLoadingMore.collectAsStateWithLifecycle()
    val isInitialLoadInProgress by viewModel.isInitialLoadInProgress.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val selectedCategory by viewModel.selectedCategory.collectAsStateWithLifecycle()
    // Kept as a State object instead of being unwrapped, and handed on as such to
    // NewsItemsIndexedContent.
    val appFontScale = viewModel.appFontScale.collectAsStateWithLifecycle()

    // Категория меню, которую список уже показывает; меняется только выбором в меню. Сохраняется
    // с записью маршрута: выбор в меню пересоздаёт экран на той же записи (launchSingleTop)
    var shownDrawerCategory by rememberSaveable { mutableStateOf(selectedDrawerCategory.value) }
    // Restarts on every drawer value change but loads only when the value differs from the saved
    // one. The first composition and a recreation on the same route see equal values and do not
    // reload. For example, with Sport shown and the drawer switched to Tech, shownDrawerCategory
    // becomes Tech and Tech is loaded once.
    LaunchedEffect(selectedDrawerCategory.value) {
        if (selectedDrawerCategory.value != shownDrawerCategory) {
            shownDrawerCategory = selectedDrawerCategory.value
            viewModel.loadNewsByCategory(selectedDrawerCategory.value)
        }
    }

    val listState: LazyListState = rememberSaveable(saver = LazyListState.Saver, init = LazyListStateFactory)
    val items = (newsState as? Resource.Success)?.data.orEmpty()

    // Первые данные новой категории показываются с начала списка
    val firstLoadForCategory = remember(selectedCategory) { FirstLoadForCategoryState() }
    // firstLoadForCategory is recreated for each selectedCategory, and this effect re-runs when
    // the list turns non-empty. So the first data of a new category scrolls to the top once, while
    // later pages of the same category leave the position alone.
    LaunchedEffect(selectedCategory, items.isNotEmpty()) {
        if (items.isNotEmpty() && firstLoadForCategory.value) {
            firstLoadForCategory.value = false
            listState.scrollToItem(0)
        }
    }

    // Догрузка, когда виден последний элемент (кроме результатов поиска)
    val reachedEnd by remember {
        // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
        // frame. With 20 rows, a last visible index of 19 gives true and 18 gives false; an empty
        // list gives false. The loading footer counts as a row while it is shown.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 && lastVisible >= layoutInfo.totalItemsCount - 1
        }
    }
    // Keyed on items.size, so when a page arrives while the end is still visible, the effect runs
    // again and asks for the next page. During a search no page is requested.
    LaunchedEffect(reachedEnd, items.size) {
        if (reachedEnd && searchQuery.isBlank()) viewModel.loadMoreNews()
    }

    val openNews: (NewsItem) -> Unit = { item ->
        viewModel.selectNews(item)
        try {
            // Encoding turns the link into one path segment, so a/b?c becomes a%2Fb%3Fc;
            // URLEncoder also writes spaces as +.
            val encodedLink = URLEncoder.encode(item.link, StandardCharsets.UTF_8.toString())
            navController.navigate("${NavDestinations.NewsDetail.route}/$encodedLink")
        } catch (e: Exception) {
            // A failed navigation is only logged; selectNews has already run by then.
            Timber.e(e, "Ошибка при переходе к новости ${item.link}")
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Typed text stays local and reaches the view model, trimmed, only on the keyboard Search
        // action. It is seeded from the current query on first composition and survives
        // recreation.
        var searchText by rememberSaveable { mutableStateOf(searchQuery) }
        OutlinedTextField(
            value = searchText,
            onValueChange = { text ->
                searchText = text
                // Очищенное поле возвращает полный список категории
                if (text.isBlank() && searchQuery.isNotBlank()) viewModel.search("")
            },
            label = { Text(stringResource(R.string.search_news)) },
            placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { viewModel.search(searchText.trim()) }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // Wraps every state, so the error and empty messages can also be pulled to refresh.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshNews() },
            modifier = Modifier.fillMaxSize()
        ) {
            // Copied to a local val so the Resource.Error branch below can smart-cast it, which
            // the delegated property cannot be.
            val state = newsState
            when {
                items.isNotEmpty() -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Rows are keyed by link, and LazyColumn requires unique keys, so two items
                    // with the same link make it throw.
                    items(count = items.size, key = { index -> items[index].link }) { index ->
                        with(NewsItemsIndexedContent(items, appFontScale, openNews, viewModel::saveNewsForOffline)) {
                            Content(index)
                        }
                    }
                    if (isLoadingMore) {
                        item(key = "loading_more") {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
                // Reached only when there are no items. With the initial-load flag set, the
                // spinner shows whatever the state is, except Error, so a failed first load shows
                // its message instead.
                state is Resource.Loading || (isInitialLoadInProgress && state !is Resource.Error) ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                // A non-blank query wins over the error branch, so an empty search shows
                // no-results without a retry button.
                searchQuery.isNotBlank() ->
                    NewsListMessage(text = stringResource(R.string.search_no_results), onRetry = null)
                // A null message leaves only the heading and a trailing newline.
                state is Resource.Error ->
                    NewsListMessage(
                        text = stringResource(R.string.error_loading_news) + "\n" + state.message.orEmpty(),
                        onRetry = { viewModel.refreshNews() }
                    )
                else ->
                    NewsListMessage(
                        text = stringResource(R.string.news_empty_state),
                        onRetry = { viewModel.refreshNews() }
                    )
            }
        }
    }
}

/**
 * Сообщение по центру экрана и, если задан [onRetry], кнопка «Повторить».
 */
@Composable
private fun NewsListMessage(text: String, onRetry: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
        // Skipped when onRetry is null, as for the no-results message.
        if (onRetry != null) {
            Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) {
                Text(stringResource(R.string.retry))
            }
        }
    }
}
