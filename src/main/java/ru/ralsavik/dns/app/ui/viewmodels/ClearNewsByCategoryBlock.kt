/*
 * Sets the news state to a successful empty list and clears the refreshing flag, exactly as
 * clearing all news does.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.utils.Resource

internal class ClearNewsByCategoryBlock(
    private val model: NewsViewModel,
) {
    suspend fun run() {
        model._newsState.value = Resource.Success(emptyList())
        model._isRefreshing.value = false
    }
}
