package ru.ralsavik.dns.app.data.repository

import android.util.Log

import ru.ralsavik.dns.app.data.model.NewsItem

suspend fun NewsRepositoryImpl.updateFavorites(favorites: List<NewsItem>): Int {
    try {
        // Stops at the first failing update; earlier items stay updated and the error is rethrown.
        favorites.forEach { newsDao.updateNews(it) }
        val count: Int = favorites.size
        return Log.d("NewsRepository", "Успешно обновлен список избранных, количество: $count")
    } catch (e: Exception) {
        Log.e("NewsRepository", "Ошибка при обновлении списка избранных", e)
        throw e
    }
}
