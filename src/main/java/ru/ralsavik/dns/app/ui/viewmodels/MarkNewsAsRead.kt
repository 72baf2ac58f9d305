/*
 * Sets a news item's read flag through the repository; failures are logged and swallowed, never
 * rethrown.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem

import timber.log.Timber

internal suspend fun NewsViewModel.markNewsAsRead(newsItem: NewsItem) {
    try {
        newsRepository.markAsRead(newsItem)
        Timber.d("Новость отмечена как прочитанная: ${newsItem.title}")
    } catch (e: Exception) {
        Timber.e(e, "Ошибка при установке флага isRead для ${newsItem.title}")
    }
}
