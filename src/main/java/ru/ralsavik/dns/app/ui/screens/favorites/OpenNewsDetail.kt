/*
 * Click handler bound to one news item: invoking it passes that item's link to the navigation
 * callback.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.data.model.NewsItem

internal class OpenNewsDetail(
    private val navigateToNewsDetail: (String) -> Unit,
    private val newsItem: NewsItem
) : () -> Unit {
    override fun invoke() {
        navigateToNewsDetail(newsItem.link)
    }
}
