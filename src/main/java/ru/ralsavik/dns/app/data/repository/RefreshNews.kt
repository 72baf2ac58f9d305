/*
 * Forces a network refresh for one category through the repository's loadNews flow and reduces the
 * result to a plain list. A Success yields its data; any other outcome or exception yields an
 * empty list, while cancellation is rethrown so the calling coroutine stops.
 */
package ru.ralsavik.dns.app.data.repository

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.first
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import timber.log.Timber

// Функция для обновления новостей для конкретного URL (КОРУТИНА)
class RefreshNews(
    private val categoryUrl: String,
    private val repo: NewsRepositoryImpl // Доступ к репозиторию для loadNews
) {
    suspend operator fun invoke(): List<NewsItem> {
        Timber.d("Принудительное обновление новостей для URL: $categoryUrl")
        return try {
            // Waits past Loading emissions; if the flow ends without any other emission, first
            // throws NoSuchElementException, which becomes an empty list below.
            val result = repo.loadNews(categoryUrl, forceRefresh = true).first { it !is Resource.Loading }
            val newsCount = (result as? Resource.Success<*>)?.data?.let { (it as List<*>).size } ?: 0
            Timber.d("Обновлено $newsCount новостей для URL: $categoryUrl")
            (result as? Resource.Success)?.data ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при принудительном обновлении для $categoryUrl")
            emptyList()
        }
    }
}
