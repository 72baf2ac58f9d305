/*
 * Turns two LiveData streams of the view model, the comment list and the loading flag, into
 * Compose state, and picks one of four views from them. The branch order decides which view wins:
 * a spinner only while loading with nothing to show, then an error with a retry button, then an
 * empty-list message, then a keyed list of cards. CommentItem formats each comment's time and
 * flattens its HTML body into plain text.
 */
package ru.ralsavik.dns.app.ui.screens.comments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.asFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jsoup.Jsoup
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.CommentDto
import ru.ralsavik.dns.app.ui.viewmodels.CommentsViewModel

/**
 * Экран последних комментариев сайта: автор, дата и текст каждого комментария.
 * Пока идёт загрузка — индикатор; если загрузка не удалась (список так и не получен) —
 * сообщение об ошибке и кнопка повтора; пустой список — текст «нет комментариев».
 */
@Composable
fun CommentsContent(viewModel: CommentsViewModel = hiltViewModel()) {
    // asFlow is remembered per view model, so recompositions keep collecting the same flow. The
    // initial value is the LiveData's current list, which may be null.
    val comments by remember(viewModel) { viewModel.comments.asFlow() }
        .collectAsState(initial = viewModel.comments.value)
    // A null loading flag counts as false.
    val isLoading by remember(viewModel) { viewModel.isLoading.asFlow() }
        .collectAsState(initial = viewModel.isLoading.value ?: false)

    Box(modifier = Modifier.fillMaxSize()) {
        // Copied into a plain local because a delegated property cannot be smart-cast. The
        // branches below rely on loaded being non-null after the null check.
        val loaded = comments
        when {
            // Loading while a non-empty list is already present skips the spinner, so the old
            // comments stay visible during a reload.
            isLoading && loaded.isNullOrEmpty() ->
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            // Reached when the list is null and no load is running. The retry button calls
            // loadComments on the view model.
            loaded == null -> Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = stringResource(R.string.error_loading), color = MaterialTheme.colorScheme.error)
                Button(onClick = { viewModel.loadComments() }) {
                    Text(stringResource(R.string.retry))
                }
            }
            loaded.isEmpty() -> Text(
                text = stringResource(R.string.no_comments),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp)
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    Text(
                        text = stringResource(R.string.comments_title),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // Comment ids serve as keys and must be unique within the list, because LazyColumn
                // rejects duplicate keys.
                items(items = loaded, key = { it.id }) { comment ->
                    CommentItem(comment)
                }
            }
        }
    }
}

/**
 * Карточка комментария. created_at — секунды Unix, body_html — HTML, показывается как текст.
 */
@Composable
private fun CommentItem(comment: CommentDto) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = comment.user.name, style = MaterialTheme.typography.titleSmall)
            Text(
                text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(comment.created_at * 1000)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = Jsoup.parse(comment.body_html).text(),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
