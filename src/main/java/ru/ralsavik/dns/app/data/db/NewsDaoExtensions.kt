/*
 * Adds suspend helpers to NewsDao that return one current value: Flow queries are read with
 * first(), taking the first emission, and the rest delegate directly; JvmName names the
 * Java-facing class NewsDaoKt.
 */
@file:JvmName("NewsDaoKt")

package ru.ralsavik.dns.app.data.db

import kotlinx.coroutines.flow.first
import ru.ralsavik.dns.app.data.model.NewsItem

/**
 * Extension функции для упрощения работы с DAO
 */
suspend fun NewsDao.getNewsByLinkSync(link: String): NewsItem? {
    return getNewsByLink(link).first()
}

suspend fun NewsDao.updateNewsSync(newsItem: NewsItem): Int {
    return updateNews(newsItem)
}

suspend fun NewsDao.getNewsByUrlSync(url: String): NewsItem? {
    return getNewsByLink(url).first()
}

suspend fun NewsDao.getNewsByIdSync(id: Long): NewsItem? {
    return getNewsById(id)
}

suspend fun NewsDao.getAllNewsSync(): List<NewsItem> {
    return getAllNews().first()
}
