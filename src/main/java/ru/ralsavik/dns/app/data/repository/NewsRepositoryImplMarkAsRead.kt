/*
 * Marks a news item as read by writing a copy with isRead set to true through newsDao.updateNews,
 * and returns that call's result.
 */
package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

suspend fun NewsRepositoryImpl.markAsRead(newsItem: NewsItem): Int {
    return try {
        val updatedItem = newsItem.copy(isRead = true)
        val result = newsDao.updateNews(updatedItem)
        Timber.d("Новость отмечена как прочитанная: ${newsItem.title}")
        result
    } catch (e: Exception) {
        Timber.e(e, "Ошибка при отметке новости как прочитанной: ${e.message}")
        // Any exception is logged and turned into 0, so callers get a number instead of an
        // exception.
        0
    }
}
