/*
 * Opens the system share sheet with the news link as plain text. The class is itself a no-argument
 * function, so it can be passed straight to onClick.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context
import android.content.Intent

import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.NewsItem

internal class NewsDetailScreenShare(
    private val selectedNews: NewsItem?,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        // When no item is selected, the click is ignored.
        if (selectedNews != null) {
            val shareIntent =
                Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, selectedNews.link)
                }
            // The chooser wrapper shows the system app picker, titled with the share string.
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.share),
                ),
            )
        }
    }
}
