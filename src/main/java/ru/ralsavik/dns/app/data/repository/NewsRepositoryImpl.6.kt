package ru.ralsavik.dns.app.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

/**
 * Реализация репозитория для работы с новостями
 */
@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val newsDao: NewsDao
) : NewsRepository {

    override suspend fun updateNews(newsItem: NewsItem): Int {
        return withContext(Dispatchers.IO) {
            newsDao.updateNews(newsItem)
        }
    }

    override suspend fun insertNews(newsItem: NewsItem): Long {
        return withContext(Dispatchers.IO) {
            newsDao.insertNews(newsItem)
        }
    }

    override suspend fun insertNews(newsItems: List<NewsItem>): List<Long> {
        return withContext(Dispatchers.IO) {
            newsDao.insertNews(newsItems)
        }
    }

    override suspend fun toggleFavorite(newsItem: NewsItem): Resource<NewsItem> {
        return withContext(Dispatchers.IO) {
            try {
                val updatedNews = newsItem.toggleFavorite()
                
                // Only favourites are kept in the table: favouriting inserts the toggled item, and
                // unfavouriting deletes the stored row with the same link.
                if (updatedNews.isFavorite) {
                    // Если помечаем как избранное, добавляем в базу
                    newsDao.insertNews(updatedNews)
                    Resource.Success(updatedNews)
                } else {
                    // Если удаляем из избранного, удаляем из базы
                    deleteNewsByLink(updatedNews.link)
                    // Success is returned even when no row had that link, because the delete count
                    // is ignored.
                    Resource.Success(updatedNews)
                }
            } catch (e: Exception) {
                Resource.Error(
                    message = "Ошибка при изменении статуса избранного: ${e.message}",
                    throwable = e
                )
            }
        }
    }

    override suspend fun markAsRead(newsItem: NewsItem): Int {
        return withContext(Dispatchers.IO) {
            try {
                val updatedNews = newsItem.markAsRead()
                newsDao.updateNews(updatedNews)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при отметке новости как прочитанной: ${e.message}")
                // A failure returns 0, the same value as when no row was updated.
                0
            }
        }
    }

    override suspend fun markAsRead(link: String): Int {
        return withContext(Dispatchers.IO) {
            // first() takes the current value of the flow only and does not keep watching it.
            val newsList = newsDao.getNewsByLink(link).first()
            if (newsList == null) return@withContext 0
            
            val updatedNews = newsList.copy(
                isRead = true
            )
            
            // The stored row is reused with isRead set, and the result comes from the NewsItem
            // overload, so errors are logged there and give 0.
            markAsRead(updatedNews)
        }
    }

    /**
     * Удаляет новость из базы данных
     * 
     * @param newsItem Объект новости для удаления
     * @return Количество удаленных записей
     */
    override suspend fun deleteNews(newsItem: NewsItem): Int {
        return withContext(Dispatchers.IO) {
            try {
                newsDao.deleteNews(newsItem).also {
                    Timber.d("Новость удалена: ${newsItem.title}")
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при удалении новости: ${e.message}")
                // A failed delete returns 0, the same as deleting nothing.
                0
            }
        }
    }
    
    /**
     * Ищет новости по ключевым словам
     * 
     * @param query Поисковый запрос
     * @return Поток с результатами поиска
     */
    override fun searchNews(query: String): Flow<List<NewsItem>> {
        // Добавляем wildcards для поиска по частичному совпадению
        val searchQuery = "%${query}%"
        // The query is wrapped as-is, e.g. "gpu" becomes "%gpu%"; '%' inside the query is not
        // escaped. flowOn moves the DAO flow's work to the IO dispatcher.
        return newsDao.searchNews(searchQuery).flowOn(Dispatchers.IO)
    }
    
    /**
     * Удаляет новость из базы данных по ссылке
     * 
     * @param link Ссылка на новость
     * @return Количество удаленных записей
     */
    private suspend fun deleteNewsByLink(link: String): Int {
        return withContext(Dispatchers.IO) {
            val newsList = newsDao.getNewsByLink(link).first()
            // A link with no stored row deletes nothing and returns 0.
            if (newsList == null) return@withContext 0
            
            newsDao.deleteNews(newsList)
        }
    }
    
    /**
     * Скачивает новости с сайта и сохраняет их в БД с подсчётом черт
     */
    override suspend fun refreshNews(categoryUrl: String): List<NewsItem> {
        return withContext(Dispatchers.IO) {
            try {
                // Получаем имя категории (если default - 'all')
                val categoryName = when {
                    // Branches are checked top to bottom and the first substring match wins, so a
                    // URL containing several keywords gets the earliest one; "cases" maps to
                    // "peripherals", and anything unmatched becomes "all".
                    categoryUrl.contains("mobile") -> "mobile"
                    categoryUrl.contains("cases") -> "peripherals"
                    categoryUrl.contains("gpu") -> "gpu"
                    categoryUrl.contains("cpu") -> "cpu"
                    categoryUrl.contains("hardware") -> "hardware"
                    categoryUrl.contains("science") -> "science"
                    categoryUrl.contains("telecom") -> "telecom"
                    categoryUrl.contains("gadgets") -> "gadgets"
                    categoryUrl.contains("vr") -> "vr"
                    categoryUrl.contains("gamedev") -> "gamedev"
                    categoryUrl.contains("green") -> "green"
                    categoryUrl.contains("more") -> "more"
                    else -> "all"
                }
                
                // Парсим сайт
                val newsItems = parse3dnewsPage(categoryUrl, categoryName)
                
                // Подсчитываем черты для новостей, если есть что обрабатывать
                if (newsItems.isNotEmpty()) {
                    // Получаем список уже известных черт для быстрой проверки
                    val existingTraits = traitDao.getAllTraitNames()
                    val existingMatchTraits = matchTraitDao.getAllTraitNames()
                    // Names from both DAOs are merged into one set, so a name known to both
                    // appears once.
                    val allKnownTraits = (existingTraits + existingMatchTraits).toSet()
                    
                    // Подсчитываем черты
                    val processedItems = traitCountingService.processNewsList(newsItems, allKnownTraits)
                    
                    // Сохраняем обработанные новости
                    newsDao.insertNews(processedItems)
                    Timber.d("Обработано и сохранено ${processedItems.size} новостей с чертами")
                    
                    processedItems
                } else {
                    // Если подсчёт черт не нужен или не удался, сохраняем как есть
                    newsDao.insertNews(newsItems)
                    // This branch runs only when parsing returned nothing, so it inserts an empty
                    // list and returns it.
                    newsItems
                }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при обновлении новостей: ${e.message}")
                // Any failure, including in parsing or trait counting, yields an empty list; news
                // processed before the failure is not saved.
                emptyList()
            }
        }
    }

}
