/*
 * Renders the share action in the news detail top bar. It is a single icon button whose click
 * handler is a NewsDetailScreenShare built from the current news item and context.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem

internal class NewsDetailScreenActions(
    private val selectedNews: NewsItem?,
    private val context: Context,
) {
    @Composable
    fun Content() {
        // A new share handler object is created on each recomposition, and with a null item the
        // click does nothing.
        IconButton(
            onClick = NewsDetailScreenShare(selectedNews, context),
            content = { Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share)) },
        )
    }
}
