/*
 * Loads stored news for a category once and pushes it into view model state on Main, reporting any
 * exception as an error state.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

import ru.ralsavik.dns.app.data.network.RssCategories

import timber.log.Timber

internal suspend fun NewsViewModel.loadNewsFromDb(category: String) {
    try {
        // A category with no known URL is used as the key itself.
        val url = RssCategories.getUrl(category) ?: category
        val news = newsRepository.getNewsByCategory(url).firstOrNull() ?: emptyList()

        withContext(Dispatchers.Main) {
            setNewsFromDb(news)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            setNewsFromDbError(e)
        }
        Timber.e(e, "Ошибка загрузки новостей из базы данных")
    }
}
