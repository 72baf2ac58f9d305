/*
 * Merges a freshly fetched list of news items into the stored cache for one category and returns
 * that category's rows as read back from the database. Each fresh item is matched to a stored row
 * by its normalized link. A matched row is copied with refreshed content and its favorite flag
 * kept, and it is queued only if a compared field differs; an unmatched item is queued for
 * insertion. Inserts run as one batch before the updates, which run one at a time.
 */
package ru.ralsavik.dns.app.data.repository

import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

// Вспомогательная функция для обработки RSS новостей (КОРУТИНА)
class ProcessAndSaveRssNews(
    private val categoryUrl: String, // Нужен для сохранения в category
    private val freshNews: List<NewsItem>,
    private val repo: NewsRepositoryImpl
) {
    suspend operator fun invoke(): List<NewsItem> {
        Timber.d("💾 processAndSaveRssNews: Начало для $categoryUrl. Свежих новостей: ${freshNews.size}")
        // With empty input there are no writes and no favorites lookup, and the caller still gets
        // the current cached rows, which may be an empty list.
        if (freshNews.isEmpty()) {
            Timber.d("Нет новостей для обновления в базе данных для категории $categoryUrl")
            // Свежих новостей нет — возвращаем текущее содержимое кэша
            return repo.newsDao.getNewsByCategorySync(categoryUrl)
        }

        Timber.d("Обновление кэша для категории $categoryUrl, найдено ${freshNews.size} свежих новостей")

        val oldNewsInDb = repo.newsDao.getNewsByCategorySync(categoryUrl)
        // Rows are keyed by normalized link, so if two stored rows normalize to the same key,
        // associateBy keeps the last one, and several fresh links sharing a key all match that one
        // row.
        val oldNewsMap = oldNewsInDb.associateBy { repo.normalizeUrl(it.link) }
        
        // Получаем избранные новости
        val favorites = repo.newsDao.getFavoriteNewsSync()
        // The favorites lookup is not limited to this category, so an item starred under another
        // category arrives here already starred.
        val favoriteUrls = favorites.map { repo.normalizeUrl(it.link) }.toSet()

        val newsToUpdate = mutableListOf<NewsItem>()
        val newsToInsert = mutableListOf<NewsItem>()

        for (newItem in freshNews) {
            val normalizedNewItemLink = repo.normalizeUrl(newItem.link)
            val oldEntry = oldNewsMap[normalizedNewItemLink]
            
            // Сохраняем статус избранного из старой записи или проверяем по списку избранных
            val existingIsFavorite = oldEntry?.isFavorite ?: favoriteUrls.contains(normalizedNewItemLink)

            if (oldEntry != null) {
                // Существующая новость - обновляем, но сохраняем важные поля
                val updatedEntry = oldEntry.copy(
                    title = newItem.title, 
                    description = newItem.description, 
                    imageUrl = newItem.imageUrl, 
                    fullText = newItem.fullText, 
                    pubDate = newItem.pubDate,
                    category = categoryUrl,
                    author = newItem.author,
                    source = newItem.source,
                    lastUpdated = System.currentTimeMillis(), 
                    isFavorite = existingIsFavorite // Сохраняем статус избранного
                )
                
                // lastUpdated is left out of this comparison because it changes on every run, so
                // an unchanged item causes no write and keeps its old timestamp in the database.
                if (oldEntry.title != updatedEntry.title || 
                    oldEntry.description != updatedEntry.description || 
                    oldEntry.imageUrl != updatedEntry.imageUrl || 
                    oldEntry.fullText != updatedEntry.fullText || 
                    oldEntry.pubDate != updatedEntry.pubDate ||
                    oldEntry.author != updatedEntry.author ||
                    oldEntry.source != updatedEntry.source ||
                    oldEntry.category != updatedEntry.category ||
                    oldEntry.isFavorite != updatedEntry.isFavorite) { // Учитываем изменение статуса в условии обновления
                    newsToUpdate.add(updatedEntry)
                }
            } else {
                // Новая новость - вставляем
                newsToInsert.add(newItem.copy(
                    category = categoryUrl,
                    lastUpdated = System.currentTimeMillis(),
                    isFavorite = existingIsFavorite // Устанавливаем статус из избранного
                ))
            }
        }

        // Вставляем новые новости
        if (newsToInsert.isNotEmpty()) {
            Timber.i("💾 processAndSaveRssNews: Вставка ${newsToInsert.size} новых новостей для $categoryUrl")
            
            // Диагностика: первая вставляемая новость
            val firstItem = newsToInsert.firstOrNull()
            if (firstItem != null) {
                // Title and description are cut to 50 characters, and the ellipsis is added even
                // when the text is shorter; only the last 15 characters of the URL are logged.
                val preview = "Title='${firstItem.title.take(50)}...', Desc='${firstItem.description.take(50)}...'"
                Timber.d("💾 DB Insert [${categoryUrl.takeLast(15)}]: $preview")
            }
            
            // An exception from this batch insert is not caught here, so it propagates and the
            // updates below never run.
            repo.newsDao.insertNews(newsToInsert)
        }
        
        // Обновляем существующие новости
        if (newsToUpdate.isNotEmpty()) {
            Timber.i("💾 processAndSaveRssNews: Обновление ${newsToUpdate.size} существующих новостей для $categoryUrl")
            
            // Диагностика: первая обновляемая новость
            val firstUpdated = newsToUpdate.firstOrNull()
            if (firstUpdated != null) {
                val preview = "Title='${firstUpdated.title.take(50)}...', Desc='${firstUpdated.description.take(50)}...'"
                Timber.d("💾 DB Update [${categoryUrl.takeLast(15)}]: $preview")
            }
            
            // Обновляем по одной, ошибка одного элемента не прерывает остальные
            for (item in newsToUpdate) {
                try {
                    repo.newsDao.updateNewsSync(item)
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка обновления элемента: ${item.title}")
                }
            }
        }
        // Возвращаем ОБНОВЛЕННЫЙ список из кэша
        val updatedNewsInDb = repo.newsDao.getNewsByCategorySync(categoryUrl)
        Timber.d("💾 processAndSaveRssNews: Завершено для $categoryUrl. Возвращено из БД: ${updatedNewsInDb.size}")
        // The list is read again from the database rather than built from the fresh items, so it
        // also holds stored rows of this category that were absent from the feed.
        return updatedNewsInDb
    }
}
