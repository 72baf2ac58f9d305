package ru.ralsavik.dns.app.data.repository

import kotlinx.coroutines.flow.first
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import timber.log.Timber

// Старый метод loadMoreNews, теперь работает через loadNews с forceRefresh=true.
suspend fun NewsRepositoryImpl.loadMoreNewsWithResultOld(categoryUrl: String): Result<List<NewsItem>> {
    Timber.w("Вызов устаревшего loadMoreNews для $categoryUrl. Используется loadNews с forceRefresh=true.")
    try {
        // first throws NoSuchElementException if the flow completes with only Loading states; the
        // catch below turns that into a failure.
        val newsFlow = loadNews(categoryUrl, forceRefresh = true)
        // Берем первый результат, который уже не является состоянием загрузки
        val result = newsFlow.first { it !is Resource.Loading }

        // Адаптируем результат loadNews (Resource<List<NewsItem>>) к возвращаемому Result<List<NewsItem>>
        return when (result) {
            is Resource.Success -> {
                // Успешное обновление - возвращаем все полученные новости
                Result.success(result.data ?: emptyList())
            }
            else -> {
                // Ошибка сети/парсинга или иное состояние - возвращаем ошибку
                Result.failure(Exception((result as? Resource.Error)?.message ?: "Неизвестная ошибка при обновлении"))
            }
        }

    } catch (e: Exception) {
        Timber.e(e, "Ошибка в loadMoreNews для $categoryUrl")
        // Any exception, including from collecting the flow, is returned as a failure rather than
        // rethrown.
        return Result.failure(e)
    }
}
