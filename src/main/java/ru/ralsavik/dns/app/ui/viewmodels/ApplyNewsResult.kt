/*
 * Folds one news load result into NewsViewModel state: success refills cachedNews, errors are only
 * logged, then the result is published and the loading flags are cleared.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

import timber.log.Timber

internal fun NewsViewModel.applyNewsResult(
    result: Resource<List<NewsItem>>,
    url: String,
    showLoading: Boolean,
    isCategoryChange: Boolean
) {
    when (result) {
        is Resource.Success -> {
            Timber.d("Получено ${result.data?.size ?: 0} новостей для $url")
            cachedNews = result.data!!.toMutableList()
            // An empty list marks that no more news remain.
            _hasMoreNews.value = result.data!!.isNotEmpty()
        }
        is Resource.Error -> Timber.e("Ошибка при загрузке новостей для $url: ${result.message}")
        is Resource.Loading -> {
            // A Loading result with neither flag set publishes nothing, so the current news stay
            // shown.
            if (!showLoading && !isCategoryChange) {
                _isRefreshing.value = false
                return
            }
        }
    }
    _newsState.value = result
    _isRefreshing.value = false
    _isInitialLoadInProgress.value = false
}
