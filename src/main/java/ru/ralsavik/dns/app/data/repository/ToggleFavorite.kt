/*
 * Flips a news item's isFavorite flag, writes it through newsDao and wraps the outcome in a
 * Resource. If no row is updated, the item is reread by id: its stored state comes back as
 * Success, or an Error if it is absent. Any exception becomes an Error carrying its message.
 */
package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.db.getNewsByIdSync
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

import timber.log.Timber

suspend fun NewsRepositoryImpl.toggleFavoriteResult(newsItem: NewsItem): Resource<NewsItem> {
    return try {
        val updatedFavoriteItem = newsItem.copy(isFavorite = !newsItem.isFavorite)
        Timber.d("Переключение избранного для '${updatedFavoriteItem.title}' на ${updatedFavoriteItem.isFavorite}")

        val updatedCount =
            newsDao.updateNewsSync(updatedFavoriteItem)

        // A count of zero means no row matched, so the flipped copy is not returned as if it had
        // been saved.
        if (updatedCount > 0) {
            Timber.d("Статус избранного для '${updatedFavoriteItem.title}' успешно обновлен в БД.")
            Resource.Success(updatedFavoriteItem)
        } else {
            Timber.e("Не удалось обновить статус избранного для '${updatedFavoriteItem.title}' в БД (updatedCount=$updatedCount).")
            // Обновление не прошло: возвращаем текущее состояние записи из БД, если она есть.
            val existingNews =
                newsDao.getNewsByIdSync(updatedFavoriteItem.id)
            if (existingNews != null) {
                Timber.w("Возвращаем текущий статус из БД для '${existingNews.title}'")
                // This Success carries the stored item unchanged, so callers see the real favorite
                // flag rather than the flipped one.
                Resource.Success(existingNews) // Возвращаем то, что уже в БД
            } else {
                Timber.e("Новость с ID ${updatedFavoriteItem.id} не найдена в БД.")
                Resource.Error("Не удалось обновить статус: новость не найдена.")
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Ошибка при переключении статуса избранного для '${newsItem.title}'.")
        // A null exception message falls back to the fixed text.
        Resource.Error(e.message ?: "Неизвестная ошибка при переключении избранного.")
    }
}
