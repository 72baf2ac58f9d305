/*
 * Publishes news read from the database as Success, but an empty list as Loading rather than as an
 * empty success.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

internal fun NewsViewModel.setNewsFromDb(news: List<NewsItem>) {
    if (news.isNotEmpty()) {
        _newsState.value = Resource.Success(news)
    } else {
        _newsState.value = Resource.Loading()
    }
}
