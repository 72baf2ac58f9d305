/*
 * Empties the view model's news state to a successful empty list and stops any refresh indicator.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.utils.Resource

internal class ClearAllNewsBlock(
    private val model: NewsViewModel,
) {
    suspend fun run() {
        model._newsState.value = Resource.Success(emptyList())
        model._isRefreshing.value = false
    }
}
