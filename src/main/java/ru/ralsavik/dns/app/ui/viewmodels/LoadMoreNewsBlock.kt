/*
 * Fetches the next page of news for one URL and appends it to the view model's list, deduplicating
 * by link and keeping cachedNews and the news state in step. When the repository returns nothing
 * and is the concrete implementation, it asks once for older RSS items and retries the load. Only
 * if that still yields nothing is hasMoreNews switched off. Errors are logged and swallowed, and
 * the finally block clears isLoadingMore on every exit.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.repository.NewsRepositoryImpl
import ru.ralsavik.dns.app.data.utils.Resource

import timber.log.Timber

internal class LoadMoreNewsBlock(
    private val targetUrl: String,
    private val model: NewsViewModel,
) {
    suspend fun run() {
        try {
            Timber.d("Запрос дополнительных новостей для $targetUrl...")
            val repository = model.newsRepository
            var additionalItems = repository.loadMoreNews(targetUrl)

            if (additionalItems.isNotEmpty()) {
                // If the state is not Success (for example loading or error), the page is appended
                // to an empty list and replaces what was shown.
                val currentItems = (model._newsState.value as? Resource.Success)?.data ?: emptyList()
                // Existing items come first, so distinctBy keeps the older copy of a repeated
                // link: current [a,b] plus [b,c] gives [a,b,c].
                val updatedList = (currentItems + additionalItems)
                    .distinctBy { it.link }

                model.cachedNews = updatedList.toMutableList()
                model._newsState.value = Resource.Success(updatedList)

                Timber.d("Добавлено ${additionalItems.size} новостей для $targetUrl, всего: ${updatedList.size}")
            } else {
                Timber.d("Не получено дополнительных новостей из loadMoreNews для $targetUrl")

                // Если дополнительных новостей нет, запрашиваем архивные новости
                if (repository is NewsRepositoryImpl) {
                    Timber.d("Попытка запроса дополнительных архивных новостей...")
                    val requested = repository.requestOlderRssNews(targetUrl)

                    if (requested) {
                        // Архивные новости запрошены, пытаемся загрузить их еще раз
                        Timber.d("Успешно запрошены архивные новости, повторяем загрузку...")
                        additionalItems = repository.loadMoreNews(targetUrl)

                        if (additionalItems.isNotEmpty()) {
                            val currentItems = (model._newsState.value as? Resource.Success)?.data ?: emptyList()
                            val updatedList = (currentItems + additionalItems)
                                .distinctBy { it.link }

                            model.cachedNews = updatedList.toMutableList()
                            model._newsState.value = Resource.Success(updatedList)

                            Timber.d("Добавлено ${additionalItems.size} архивных новостей для $targetUrl, всего: ${updatedList.size}")

                            // Paging stays enabled because archive items arrived; the return skips
                            // the hasMoreNews=false below.
                            model._hasMoreNews.value = true
                            model._isLoadingMore.value = false
                            return
                        }
                    }
                }

                // Reached when the first load was empty and the archive request was unavailable,
                // failed, or still returned nothing on retry.
                model._hasMoreNews.value = false
                Timber.d("Бесконечная загрузка завершена: больше нет новостей для $targetUrl")
            }
        } catch (e: Exception) {
            // The list and hasMoreNews are left as they were, so the UI keeps showing the previous
            // items.
            Timber.e(e, "Ошибка при загрузке дополнительных новостей для $targetUrl")
        } finally {
            model._isLoadingMore.value = false
        }
    }
}
