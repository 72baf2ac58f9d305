/*
 * Lets a coroutine on any dispatcher hand a result to applyNewsResult, which writes view model
 * state, by switching to Main first; the caller suspends until the state is written.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

/** Применяет результат загрузки новостей к [NewsViewModel] в Main-потоке. */
internal suspend fun NewsViewModel.applyNewsResultOnMain(
    result: Resource<List<NewsItem>>,
    url: String,
    showLoading: Boolean,
    isCategoryChange: Boolean
) = withContext(Dispatchers.Main) {
    applyNewsResult(result, url, showLoading, isCategoryChange)
}
