package ru.ralsavik.dns.app.data.repository

import java.net.URI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val newsDao: NewsDao,
    private val rssService: RssService
) : NewsRepository {
    
    // Время последнего кэширования для каждой категории
    private val cacheTimes = mutableMapOf<String, Long>()

    override suspend fun clearAllNews() = withContext(Dispatchers.IO) {
        try {
            // Сохраняем избранные новости перед очисткой
            val favoritesBeforeClear = newsDao.getFavoriteNewsSync()
            Timber.d("🗑️ ОЧИСТКА БД: Сохраняем ${favoritesBeforeClear.size} избранных новостей перед очисткой")

            // Удаляем ВСЕ записи
            val deletedCount = newsDao.deleteAllNews()
            Timber.d("🗑️ ОЧИСТКА БД: Удалено $deletedCount записей")
            
            // Восстанавливаем избранные новости
            if (favoritesBeforeClear.isNotEmpty()) {
                val savedIds = newsDao.insertNews(favoritesBeforeClear)
                Timber.d("🗑️ ОЧИСТКА БД: Восстановлено ${savedIds.size} избранных новостей")
            }

            // Очищаем кэш времени
            cacheTimes.clear()
            // The count includes favourites that were deleted and then reinserted.
            deletedCount
        } catch (e: Exception) {
            Timber.e(e, "🔴 ОЧИСТКА БД: Ошибка при очистке всех новостей: ${e.message}")
            // Returns 0 on failure, the same value as clearing an empty table.
            0
        }
    }

    private suspend fun updateCachedNews(
        freshNews: List<NewsItem>,
        categoryUrl: String
    )  = withContext(Dispatchers.IO) {
    }

    override suspend fun clearNewsByCategory(category: String) = withContext(Dispatchers.IO) {
        try {
            val categoryUrl = getRssUrl(category)
            // Resolving first means a category name and its feed URL delete the same rows.
            val deletedCount = newsDao.deleteNewsByCategory(categoryUrl)
            Timber.d("Удалено $deletedCount новостей в категории $category (URL: $categoryUrl)")
            deletedCount
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при удалении новостей в категории $category: ${e.message}")
            0
        }
    }

    /**
     * Resolution order: blank gives the default feed; a known feed URL (case-insensitive) is
     * returned as is; another URL maps to the first known feed containing its host, otherwise
     * stays unchanged; a name is looked up in RssCategories, falling back to the default feed.
     */
    private fun getRssUrl(categoryUrl: String?): String {
        return if (categoryUrl.isNullOrBlank()) {
            Timber.d("Категория не указана, возвращаем URL по умолчанию")
            "https://www.feed.example/rss.php"
        } else {
            // Если categoryUrl уже является URL
            if (categoryUrl.startsWith("http")) {
                // Проверяем, входит ли URL в список RssCategories
                val isSearchUrl = RssCategories.categoriesMap.values.any { 
                    it.equals(categoryUrl, ignoreCase = true) 
                }
                if (isSearchUrl) {
                    Timber.d("Передан полный URL категории: $categoryUrl")
                    return categoryUrl
                }
                // Иначе ищем категорию, URL которой содержит хост переданного URL
                val category = RssCategories.categoriesMap.entries.find { 
                    // When several known feeds contain the same host, the first one in map
                    // iteration order wins.
                    it.value.contains(URI(categoryUrl).host, ignoreCase = true) 
                }
                if (category != null) {
                    Timber.d("Найдено соответствие для URL $categoryUrl: ${category.value}")
                    return category.value
                }
                Timber.d("Используем указанный URL как есть: $categoryUrl")
                return categoryUrl
            }

            // Иначе пытаемся найти URL для категории
            val rssUrl = RssCategories.getUrl(categoryUrl)
            if (rssUrl == null) {
                Timber.w("Не удалось найти URL для категории '$categoryUrl', возвращаем URL по умолчанию")
                return "https://www.feed.example/rss.php"
            }
            Timber.d("Найден URL для категории '$categoryUrl': $rssUrl")
            rssUrl
        }
    }

    /**
     * The launched job is not tied to the caller's scope, so this returns before the refresh
     * finishes and results show up only through the DAO and cacheTimes.
     */
    override suspend fun refreshInBackground(categoryUrl: String) {
        CoroutineScope(Dispatchers.IO).launch {
            refreshNewsInBackground(categoryUrl)
        }
    }

    /**
     * Every failure here, including a malformed URL in getRssUrl, is logged and swallowed, so the
     * detached job never fails outward.
     */
    private suspend fun refreshNewsInBackground(categoryUrl: String) {
        try {
            Timber.d("Запуск фонового обновления для категории: $categoryUrl")
            val normalizedCategoryUrl = getRssUrl(categoryUrl)

            // Загружаем новости
            val freshNews = rssService.fetchFeed(normalizedCategoryUrl, normalizedCategoryUrl)
            // An empty fetch keeps the previous cache time for this category.
            if (freshNews.isEmpty()) {
                Timber.d("Фоновое обновление не дало новых новостей")
                return
            }

            // Сохраняем новости и отмечаем время кэширования
            newsDao.insertNews(freshNews)
            // The key is the resolved feed URL, so a category name and its URL share one entry.
            val cacheKey = normalizedCategoryUrl.ifBlank { "all" }
            cacheTimes[cacheKey] = System.currentTimeMillis()
            Timber.d("Фоновое обновление завершено: загружено и сохранено ${freshNews.size} новостей")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при фоновом обновлении новостей: ${e.message}")
        }
    }
}
