/*
 * Handles a failure in the news-loading flow by logging it and publishing an error state. It also
 * clears the refresh and initial-load flags so progress indicators stop.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.utils.Resource

import timber.log.Timber

internal class LoadNewsErrorBlock(
    private val targetUrl: String,
    private val model: NewsViewModel,
) {
    suspend fun run(e: Throwable) {
        Timber.e(e, "Ошибка в Flow загрузки новостей для $targetUrl")
        // A null exception message appears as the text "null" in the error string.
        model._newsState.value = Resource.Error("Ошибка Flow: ${e.message}")

        // Сбрасываем состояния загрузки при ошибке
        model._isRefreshing.value = false
        model._isInitialLoadInProgress.value = false
    }
}
