/*
 * Renders the detail view of one selected news item inside a padded, theme-coloured box, and
 * chooses what to draw from the loading state of the news list. A caller builds NewsDetailContent
 * with the theme flag, the selected item, the list state, the gamification view model and a
 * context, then invokes it with scaffold padding. On success it logs the reading once per article
 * link and stacks the headline, an optional date, an optional image and the body in a scrolling
 * column. Loading shows a spinner, an error shows its message, and any other state draws nothing.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel

/**
 * Every dependency is an immutable constructor value and only newsState is observable, so a
 * different selectedNews or theme reaches the screen only through a new instance.
 */
internal class NewsDetailContent(
    val isDarkTheme: Boolean,
    val selectedNews: NewsItem?,
    val newsState: State<Resource<List<NewsItem>>>,
    val gamificationViewModel: GamificationViewModel,
    val context: Context
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Centring places the spinner and the error text mid-screen. The success column fills the
        // box, so centring does not move it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(if (isDarkTheme) Color(0xFF121212) else Color.White),
            contentAlignment = Alignment.Center
        ) {
            // Reading newsState.value subscribes this composition, so each state change recomposes
            // and picks the branch again. The list carried by Success is never read here, and the
            // article shown comes only from selectedNews.
            when (val state = newsState.value) {
                is Resource.Success -> {
                    val item = selectedNews
                    // On success with no selected item, the box stays empty.
                    if (item != null) {
                        // Keyed by link, the effect runs when the item first enters composition
                        // and again only if the link changes. Ordinary recompositions therefore do
                        // not log the same article twice.
                        LaunchedEffect(item.link) {
                            logNewsReading(gamificationViewModel, item)
                        }
                        // verticalScroll comes before padding, so the 16dp padding sits inside the
                        // scrolled content and scrolls with it.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // initialOffsetY receives the block's full height, so it / 4 starts
                            // the slide a quarter lower: a 200 px headline starts 50 px down.
                            // Enter durations grow down the column: 500, 700, 900 and 1100 ms.
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(animationSpec = tween(500)) + slideInVertically(
                                    animationSpec = tween(500),
                                    initialOffsetY = { it / 4 }
                                )
                            ) {
                                NewsDetailScreenHeadline(
                                    news = item,
                                    isDarkTheme = isDarkTheme
                                ).Content()
                            }
                            // The date block appears only when pubDate is non-null.
                            item.pubDate?.let { date ->
                                val formatter = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }
                                val text = formatter.format(date)
                                AnimatedVisibility(
                                    visible = true,
                                    enter = fadeIn(animationSpec = tween(700))
                                ) {
                                    NewsDetailScreenDate(
                                        isDarkTheme = isDarkTheme,
                                        formattedDate = text
                                    ).Content()
                                }
                            }
                            // The image block is skipped when imageUrl is empty.
                            if (item.imageUrl.isNotEmpty()) {
                                AnimatedVisibility(
                                    visible = true,
                                    enter = fadeIn(animationSpec = tween(900))
                                ) {
                                    NewsDetailScreenImage(news = item).Content()
                                }
                            }
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(animationSpec = tween(1100)) + slideInVertically(
                                    animationSpec = tween(1100),
                                    initialOffsetY = { it / 4 }
                                )
                            ) {
                                // The same item is passed as both item and selectedNews.
                                NewsDetailBody(
                                    isDarkTheme = isDarkTheme,
                                    item = item,
                                    selectedNews = item,
                                    context = context
                                )
                            }
                            // Adds 16dp after the body at the end of the scroll, on top of the
                            // column's own bottom padding.
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                    }
                }
                is Resource.Loading -> {
                    CircularProgressIndicator()
                }
                is Resource.Error -> {
                    // state.message is placed as-is after the fixed prefix.
                    Text(
                        text = "Ошибка загрузки: ${state.message}",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                else -> {}
            }
        }
    }
}
