/*
 * Publishes a database read failure as an Error state carrying the exception's message.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import ru.ralsavik.dns.app.data.utils.Resource

internal fun NewsViewModel.setNewsFromDbError(e: Exception) {
    _newsState.value = Resource.Error("Ошибка загрузки новостей из базы данных: ${e.message}")
}
