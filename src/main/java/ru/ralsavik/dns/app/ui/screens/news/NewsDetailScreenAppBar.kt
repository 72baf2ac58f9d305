/*
 * Builds the news detail top app bar from three helper classes created fresh on each composition:
 * the title from the selected item, a back button that calls navigateBack, and the share action,
 * which uses the item and the context.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

import ru.ralsavik.dns.app.data.model.NewsItem

internal class NewsDetailScreenAppBar(
    private val selectedNews: NewsItem?,
    private val navigateBack: Function0<Unit>,
    private val context: Context,
) {
    /**
     * TopAppBar is marked as an experimental Material 3 API, so the opt-in is needed.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        TopAppBar(
            title = {
                NewsDetailScreenTitle(selectedNews).Content()
            },
            navigationIcon = {
                NewsDetailScreenNavIcon(navigateBack).Content()
            },
            actions = {
                NewsDetailScreenActions(selectedNews, context).Content()
            },
        )
    }
}
