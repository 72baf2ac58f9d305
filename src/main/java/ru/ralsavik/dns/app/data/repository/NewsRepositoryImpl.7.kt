package ru.ralsavik.dns.app.data.repository

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val rssService: RssService,
    private val newsDao: NewsDao
) : NewsRepository {

    companion object {
        private const val TAG = "NewsRepository"
    }

    /**
     * Загружает новости по URL категории из RSS, сохраняет новые и изменённые новости в базу данных
     * и возвращает все новости категории из БД. При ошибках возвращает новости из БД.
     * @param url URL категории
     * @param category Название категории, если его нет в RssCategories
     * @return Список новостей, соответствующих URL категории
     */
    override suspend fun loadNewsByUrl(url: String, category: String): List<NewsItem> =
        withContext(Dispatchers.IO) {
            try {
                // The category stored in the database for every saved row is this canonical URL,
                // and the final read uses it too.
                val rssUrl = getRssUrl(url) // Canonical RSS URL for network and DB operations
                // Determine user-facing category name. Prioritize RssCategories.
                val categoryName =
                    RssCategories.getCategoryByUrl(rssUrl) ?: category // 'category' is a fallback
                val logTag =
                    "loadNewsByUrl" // Base log tag

                Log.d(
                    TAG,
                    "Загрузка новостей по URL: $url (канонический $rssUrl), категория: $categoryName"
                )

                // Получаем избранные новости для проверки флага isFavorite
                val favoriteNews = newsDao.getFavoriteNewsSync()
                // Links are normalized the same way here and at 82 and 89, so links written in
                // slightly different forms still match.
                val favoriteUrls = favoriteNews.map { normalizeUrl(it.link) }.toSet()

                // Попытка загрузки из RSS in a try-catch block
                var rssNewsList: List<NewsItem>? = null
                try {
                    // Throwable is caught so that any network or parse failure leaves the list
                    // null and the DB fallback below runs instead of the outer catch.
                    rssNewsList = rssService.fetchFeed(rssUrl, categoryName)
                } catch (e: Throwable) {
                    Log.e(TAG, "Ошибка загрузки RSS для $rssUrl: ${e.message}", e)
                }

                // Если новости не были успешно загружены, возвращаем из БД
                if (rssNewsList == null) {
                    val dbNewsOnError = newsDao.getNewsByCategorySync(categoryName)
                    Log.w(TAG, "Ошибка загрузки RSS, возвращаем из БД ${dbNewsOnError.size} новостей для $categoryName")
                    return@withContext cleanAndDistinctNews(dbNewsOnError, "$logTag RSS Error Fallback")
                }

                Log.d(TAG, "Загружено из RSS по URL: ${rssNewsList.size} элементов")
                // An empty feed writes nothing and returns the cached rows, so rows already stored
                // are never cleared.
                if (rssNewsList.isEmpty()) {
                    Log.w(TAG, "RSS вернул пустой список для $rssUrl")
                    val dbNewsOnEmptyRss = newsDao.getNewsByCategorySync(categoryName)
                    return@withContext cleanAndDistinctNews(dbNewsOnEmptyRss, "$logTag RSS Empty Fallback")
                }

                val processedRssNews = cleanAndDistinctNews(rssNewsList, "$logTag RSS Success")
                Log.d(TAG, "Очищенный RSS список для $rssUrl: ${processedRssNews.size} элементов")

                // СОХРАНЯЕМ НОВОСТИ В БАЗУ ДАННЫХ ДЛЯ ЛЮБОЙ КАТЕГОРИИ
                if (processedRssNews.isNotEmpty()) {
                    // Загружаем существующие новости из БД для сравнения
                    val existingNews = newsDao.getNewsByCategorySync(rssUrl)
                    val existingNewsMap = existingNews.associateBy { normalizeUrl(it.link) }
                    Log.d(TAG, "Загружено из БД для сравнения: ${existingNewsMap.size} элементов для категории $rssUrl")

                    val newsToInsert = mutableListOf<NewsItem>()
                    val newsToUpdate = mutableListOf<NewsItem>()

                    processedRssNews.forEach { rssItem ->
                        val normalizedLink = normalizeUrl(rssItem.link)
                        val existingItemInDb = existingNewsMap[normalizedLink]
                        
                        // A new row takes its favorite flag from the favorites across all
                        // categories. For example, an item favorited under another category shows
                        // as a favorite here too.
                        if (existingItemInDb == null) {
                            // Новое - для вставки
                            newsToInsert.add(rssItem.copy(
                                category = rssUrl, // Canonical URL for DB category
                                isFavorite = favoriteUrls.contains(normalizedLink)
                            ))
                        } else {
                            // Существующее - проверяем на изменения для обновления
                            // Мы обновляем только те поля, которые могут измениться в RSS, сохраняя пользовательские (например, isFavorite)
                            // и ключевые идентификаторы (id, link).
                            // Категорию обновляем, если она отличается от канонической.
                            if (existingItemInDb.title != rssItem.title ||
                                existingItemInDb.description != rssItem.description ||
                                existingItemInDb.imageUrl != rssItem.imageUrl ||
                                existingItemInDb.pubDate != rssItem.pubDate ||
                                existingItemInDb.category != rssUrl) { // Проверяем и категорию
                                
                                // The row is copied from the stored item, so id, link and
                                // isFavorite are kept. Only feed fields and the category are taken
                                // from the feed, and lastUpdated changes only when one of them
                                // differs; unchanged rows are not written.
                                newsToUpdate.add(existingItemInDb.copy(
                                    title = rssItem.title,
                                    description = rssItem.description,
                                    imageUrl = rssItem.imageUrl,
                                    pubDate = rssItem.pubDate,
                                    category = rssUrl, // Обновляем категорию, если она изменилась или неверна
                                    isFavorite = existingItemInDb.isFavorite, // Сохраняем существующий статус isFavorite
                                    lastUpdated = System.currentTimeMillis()
                                ))
                            }
                        }
                    }
                    
                    Log.d(TAG, "По URL $rssUrl: Подготовлено к вставке: ${newsToInsert.size}, к обновлению: ${newsToUpdate.size}")

                    if (newsToInsert.isNotEmpty()) {
                        Timber.i("💾 processAndSaveRssNews: Вставка ${newsToInsert.size} новых новостей для $rssUrl")
                        
                        // Log sample data
                        newsToInsert.firstOrNull()?.let { sampleItem ->
                            Timber.d("💾 DB Insert [${rssUrl.takeLast(15)}]: Title='${sampleItem.title.take(50)}...', Desc='${sampleItem.description.take(50)}...'")
                        }
                        
                        // An insert failure is logged and not rethrown, so the final read below
                        // still returns whatever the table already holds.
                        try {
                            val insertedIds = newsDao.insertNews(newsToInsert)
                            Log.d(TAG, "Сохранено в БД по URL ($rssUrl): ${insertedIds.size} элементов")
                        } catch (e: Exception) {
                            Log.e(TAG, "Ошибка вставки по URL ($rssUrl): ${e.message}", e)
                        }
                    }

                    if (newsToUpdate.isNotEmpty()) {
                        Timber.i("💾 processAndSaveRssNews: Обновление ${newsToUpdate.size} существующих новостей для $rssUrl")
                        newsToUpdate.firstOrNull()?.let { sampleItem ->
                            Timber.d("💾 DB Update [${rssUrl.takeLast(15)}]: Title='${sampleItem.title.take(50)}...', Desc='${sampleItem.description.take(50)}...'")
                        }
                        // Each update has its own try, so one failing row does not stop the rest.
                        newsToUpdate.forEach { item ->
                            try {
                                newsDao.updateNewsSync(item) // Используем extension из пакета data.db
                            } catch (e: Exception) {
                                Timber.e(e, "Ошибка обновления элемента: ${item.title}")
                            }
                        }
                    }

                    // Получаем ВСЕ новости из БД для категории (включая существующие)
                    // **** ИСПОЛЬЗУЕМ rssUrl для запроса из БД, а не categoryName ****
                    val allNewsFromDb = newsDao.getNewsByCategorySync(rssUrl)
                    // The result is read back from the database rather than taken from the feed.
                    // It therefore includes rows stored earlier that have dropped out of the feed,
                    // and only the writes that succeeded.
                    val result = cleanAndDistinctNews(allNewsFromDb, "$logTag Final DB Query") // Используем базовый logTag

                    Log.d(
                        TAG,
                        "По URL $rssUrl: Возвращаем ВСЕ ${result.size} новостей"
                    )
                    result
                } else {
                    Log.e(
                        TAG,
                        "После обработки RSS данных получен пустой список. Возможно, проблема с парсингом."
                    )
                    // Here the feed was non-empty but nothing survived cleaning; this path returns
                    // an empty list, not the cached rows.
                    emptyList()
                }
            } catch (e: Exception) {
                // General catch for the entire try block
                Log.e(TAG, "Ошибка при загрузке новостей по URL $url", e)
                // Fallback to DB
                val dbNews = newsDao.getNewsByCategorySync(getRssUrl(url))
                // Any other Exception from the block above ends here, and cached rows for the
                // canonical URL are returned instead of an error.
                cleanAndDistinctNews(dbNews, "loadNewsByUrl Exception Fallback")
            }
        }

}
