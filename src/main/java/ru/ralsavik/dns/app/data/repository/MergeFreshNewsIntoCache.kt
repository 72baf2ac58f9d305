/*
 * Merges a freshly fetched list of news for one category into the local database, keeping each
 * stored row's id, read flag and favorite flag. Rows of this category and the favorites of every
 * category are loaded first and keyed by the repository's normalized link, so fresh items match
 * stored ones by that key. Each fresh item then updates the matching row or is inserted, and the
 * favorite flag is read back after the write and rewritten once if it differs. Finally the
 * favorites are reread and compared with the earlier snapshot by id, with the differences only
 * logged. Errors are caught and logged, never thrown to the caller.
 */
package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.db.getNewsByIdSync
import ru.ralsavik.dns.app.data.db.getNewsByLinkSync
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

@Suppress("unused")
suspend fun mergeFreshNewsIntoCache(repo: NewsRepositoryImpl, freshNews: List<NewsItem>, categoryUrl: String) {
    // An empty list returns before any database read, so no snapshot or comparison logging takes
    // place.
    if (freshNews.isEmpty()) {
        Timber.d("Нет новостей для обновления в базе данных для категории $categoryUrl")
        return
    }
    
    // Логируем шаг обновления
    Timber.d("Обновление кэша для категории $categoryUrl, найдено ${freshNews.size} свежих новостей")
    
    // Only rows of this category can be updated, so a fresh item whose link is stored only under
    // another category goes down the insert path.
    val existingNews = repo.newsDao.getNewsByCategorySync(categoryUrl)
    Timber.d("В базе данных уже есть ${existingNews.size} новостей для категории $categoryUrl")
    
    // Получаем все избранные новости для проверки после обновления.
    // Берем список ДО обновления, чтобы сравнить.
    val allFavoritesBeforeUpdate = repo.newsDao.getFavoriteNewsSync()
    // The snapshot covers favorites of all categories, not only the one being merged.
    Timber.d("Всего избранных новостей в БД: ${allFavoritesBeforeUpdate.size}")
    
    if (allFavoritesBeforeUpdate.isNotEmpty()) {
        Timber.d("===== Список избранных новостей перед обновлением =====")
        allFavoritesBeforeUpdate.forEach { fav ->
            Timber.d("Избранная новость в БД: '${fav.title}', id: ${fav.id}, URL: ${fav.link}, нормализованный URL: ${repo.normalizeUrl(fav.link)}")
        }
        Timber.d("===== Конец списка избранных новостей =====")
    }

    // Создаем карты для быстрого поиска существующих новостей по НОРМАЛИЗОВАННОМУ URL
    val existingNewsMap = existingNews.associateBy { repo.normalizeUrl(it.link) }
    // associateBy keeps the last row when two rows share a normalized key, so duplicates collapse
    // to one entry.
    val favoritesMap = allFavoritesBeforeUpdate.associateBy { repo.normalizeUrl(it.link) }
    // This index from the snapshot describes favorites that are missing afterwards, since they no
    // longer appear in the later read.
    val favoritesById = allFavoritesBeforeUpdate.associateBy { it.id }
    
    // These counters feed only the summary logs.
    var updateCount = 0
    var insertCount = 0
    var favoriteUpdatedCount = 0
    var favoriteInsertCount = 0
    
    // Отслеживаем нормализованные URL'ы избранных новостей, которые были обработаны
    val favoriteUrlsToProcess = mutableSetOf<String>()
    // Нормализованные URL'ы всех избранных новостей до обновления
    val favoriteUrlsSet = allFavoritesBeforeUpdate.map { repo.normalizeUrl(it.link) }.toSet()
    
    try {
        // Обновляем существующие новости или добавляем новые
        for (news in freshNews) {
            val normUrl = repo.normalizeUrl(news.link)
            val existingNewsItem = existingNewsMap[normUrl]
            // A stored row of this category decides the flag, even when it is false; only without
            // one does a favorite with the same normalized key from any category count. Example:
            // no row here but a favorite elsewhere gives true, while a non-favorite row here gives
            // false.
            val isFavorite = existingNewsItem?.isFavorite ?: (favoritesMap[normUrl] != null)
            
            // Добавляем URL в список для проверки, если это избранная новость
            if (isFavorite) {
                // This set is later subtracted from the snapshot keys to find favorites that no
                // fresh item matched.
                favoriteUrlsToProcess.add(normUrl)
            }
            
            // The fresh content replaces the row, but the stored id and read flag carry over so
            // the update hits the same row.
            if (existingNewsItem != null) {
                // Новость уже существует, обновляем её
                val updatedNews = news.copy(
                    isFavorite = isFavorite,
                    id = existingNewsItem.id, // Сохраняем существующий ID
                    isRead = existingNewsItem.isRead, // Сохраняем чтобы не сбрасывать статус прочитанности
                    lastUpdated = System.currentTimeMillis() // Обновляем время загрузки
                )
                
                if (updatedNews.isFavorite) {
                    Timber.d("Обновляем избранную новость: '${updatedNews.title}', ID: ${updatedNews.id}, URL: ${updatedNews.link}, нормализованный URL: $normUrl")
                    // The count rises before the write, so it counts attempts even when the update
                    // below fails.
                    favoriteUpdatedCount++
                }
                
                // The per-item try lets one failing write be logged while the loop goes on to the
                // next item.
                try {
                    repo.newsDao.updateNewsSync(updatedNews)
                    updateCount++
                    
                    // Проверяем, сохранился ли статус избранного после обновления
                    val updatedItem = repo.newsDao.getNewsByLinkSync(normUrl)
                    // The read-back uses the normalized link, and a missing row skips the check.
                    // On a mismatch the same update is written once more and the second result is
                    // only logged.
                    if (updatedItem != null && updatedItem.isFavorite != updatedNews.isFavorite) {
                        Timber.e("ОШИБКА: После обновления статус избранного не соответствует ожидаемому: ожидалось ${updatedNews.isFavorite}, получено ${updatedItem.isFavorite}")
                        repo.newsDao.updateNewsSync(updatedNews)
                        val recheckedItem = repo.newsDao.getNewsByLinkSync(normUrl)
                        Timber.d("Повторная проверка обновления: статус избранного ${recheckedItem?.isFavorite}")
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при обновлении новости: '${updatedNews.title}', ID: ${updatedNews.id}")
                }
            } else {
                // Новость не существует, добавляем её
                val newNews = news.copy(
                    isFavorite = isFavorite,
                    category = categoryUrl, // Явно устанавливаем категорию
                    lastUpdated = System.currentTimeMillis()
                )
                
                if (newNews.isFavorite) {
                    Timber.d("Добавляем новую избранную новость: '${newNews.title}', URL: ${newNews.link}, нормализованный URL: $normUrl")
                    favoriteInsertCount++
                }
                
                try {
                    // The returned id reads the new row back, but only favorite inserts are
                    // checked.
                    val newId = repo.newsDao.insertNews(newNews)
                    insertCount++
                    
                    // Дополнительно проверяем, правильно ли вставлена избранная статья
                    if (newNews.isFavorite) {
                        val insertedItem = repo.newsDao.getNewsByIdSync(newId)
                        // A stored flag of false is corrected by updating the read row with the
                        // flag set, then rereading it for the log.
                        if (insertedItem != null && !insertedItem.isFavorite) {
                            Timber.e("ОШИБКА: После вставки статус избранного не соответствует ожидаемому")
                            repo.newsDao.updateNewsSync(insertedItem.copy(isFavorite = true))
                            val recheckedItem = repo.newsDao.getNewsByIdSync(newId)
                            Timber.d("Повторная проверка вставки: статус избранного ${recheckedItem?.isFavorite}")
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при вставке новости: '${news.title}'")
                }
            }
        }
        
        // Проверяем, все ли избранные новости были обработаны
        val missedFavorites = favoriteUrlsSet.minus(favoriteUrlsToProcess)
        // Favorites that no fresh item matched are only reported; nothing is written for them.
        if (missedFavorites.isNotEmpty()) {
            Timber.w("Обнаружены избранные новости, которые не были обработаны: ${missedFavorites.size}")
            for (missedUrl in missedFavorites) {
                val missedFav = favoritesMap[missedUrl]
                if (missedFav != null) {
                    Timber.w("Пропущена избранная новость: '${missedFav.title}', ID: ${missedFav.id}, URL: ${missedFav.link}")
                }
            }
        }
        
        // Проверка после обновления
        val allFavoritesAfterUpdate = repo.newsDao.getFavoriteNewsSync()
        
        Timber.d("Обработка завершена. Обновлено: $updateCount, вставлено: $insertCount новостей.")
        Timber.d("Избранные новости: обновлено $favoriteUpdatedCount, добавлено $favoriteInsertCount")
        Timber.d("Итоговое количество избранных новостей в БД: ${allFavoritesAfterUpdate.size}")
        
        // Ids are compared only when the counts differ. Example: if one favorite is lost and
        // another gained, both counts stay at 5 and neither is listed.
        if (allFavoritesAfterUpdate.size != allFavoritesBeforeUpdate.size) {
            Timber.w("ВНИМАНИЕ! Изменилось количество избранных новостей: было ${allFavoritesBeforeUpdate.size}, стало ${allFavoritesAfterUpdate.size}")
            
            // After-ids minus before-ids gives favorites that appeared during the merge.
            val newFavoriteIds = allFavoritesAfterUpdate.map { it.id }.toSet()
                .minus(allFavoritesBeforeUpdate.map { it.id }.toSet())
            if (newFavoriteIds.isNotEmpty()) {
                Timber.d("Новые избранные новости (${newFavoriteIds.size}):")
                for (newFavoriteId in newFavoriteIds) {
                    val newFav = allFavoritesAfterUpdate.firstOrNull { it.id == newFavoriteId }
                    if (newFav != null) {
                        Timber.d("Новая избранная: '${newFav.title}', ID: ${newFav.id}, URL: ${newFav.link}")
                    }
                }
            }
            
            // Before-ids minus after-ids gives favorites that disappeared, and each is looked up
            // in the earlier id index.
            val lostFavoriteIds = allFavoritesBeforeUpdate.map { it.id }.toSet()
                .minus(allFavoritesAfterUpdate.map { it.id }.toSet())
            if (lostFavoriteIds.isNotEmpty()) {
                Timber.w("Потерянные избранные новости (${lostFavoriteIds.size}):")
                for (lostFavoriteId in lostFavoriteIds) {
                    val lostFav = favoritesById[lostFavoriteId]
                    if (lostFav != null) {
                        Timber.w("Потеряна избранная: '${lostFav.title}', ID: ${lostFav.id}, URL: ${lostFav.link}")
                    }
                }
            }
        }
        
    } catch (e: Exception) {
        // An exception outside the per-item tries, such as a failing favorites read, ends the
        // merge here; writes already made stay in the database.
        Timber.e(e, "Ошибка при обновлении кэша новостей: ${e.message}")
    }
}
