package ru.ralsavik.dns.app.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Touches no favorites; callers always get zero removed.
 */
suspend fun cleanFavoritesBody(): Int = withContext(Dispatchers.IO) {
        // Удаление дубликатов в избранном отключено
        Timber.d("Очистка дубликатов в избранном отключена")
        
        // Всегда возвращаем 0
        0
    }
