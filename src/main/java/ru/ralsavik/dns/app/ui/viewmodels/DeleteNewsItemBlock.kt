/*
 * Replaces the news state with the list the caller passes in; it removes nothing itself and leaves
 * cachedNews untouched.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

internal class DeleteNewsItemBlock(
    private val model: NewsViewModel,
    private val updatedNews: List<NewsItem>,
) {
    suspend fun run() {
        model._newsState.value = Resource.Success(updatedNews)
    }
}
