package ru.ralsavik.dns.app.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val rssService: RssService,
    private val newsDao: NewsDao,
    private val context: Context
) : NewsRepository {
    
    // In-memory cache time tracking
    private val cacheTimes: MutableMap<String, Long> = ConcurrentHashMap()
    
    // In-memory news cache
    private val newsCacheByCategory = ConcurrentHashMap<String, List<NewsItem>>()
    
    // Track if we have more news for a category
    private val hasMoreByCategory = ConcurrentHashMap<String, Boolean>()
    
    /**
     * Returns the DAO's updated-row count. It returns 0 when the id is unknown or any exception is
     * thrown, so callers cannot tell those cases apart.
     */
    override suspend fun setFavoriteStatus(newsId: Long, isFavorite: Boolean): Int = withContext(Dispatchers.IO) {
        try {
            // Find the news item by ID
            val newsItem = newsDao.getNewsById(newsId)
            
            if (newsItem == null) {
                Timber.e("Не удалось найти новость с ID: $newsId для установки статуса избранного")
                return@withContext 0
            }
            
            // Update the news item
            val updatedItem = newsItem.copy(isFavorite = isFavorite)
            
            val updatedCount = newsDao.updateNews(updatedItem)
            
            if (updatedCount > 0) {
                Timber.d("Статус избранного для новости ID: $newsId успешно установлен на $isFavorite")
            } else {
                Timber.e("Не удалось обновить статус избранного для новости ID: $newsId")
            }
            
            updatedCount
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при установке статуса избранного для новости ID: $newsId: ${e.message}")
            0
        }
    }
    
    override suspend fun cleanFavorites(): Int = withContext(Dispatchers.IO) {
        try {
            // Получаем все избранные новости
            val favorites = newsDao.getFavoriteNews()
            
            // Группируем по URL и сохраняем только один экземпляр каждой новости
            val uniqueUrls = HashSet<String>()
            // HashSet.add returns false for a normalized link it has already seen, so the first
            // favorite per link is kept and every later one is flagged. Which copy survives
            // depends on the order getFavoriteNews returns.
            val duplicateIds = favorites.filter { !uniqueUrls.add(normalizeUrl(it.link)) }
                .map { it.id }
            
            // Удаляем дубликаты
            var totalUpdated = 0
            if (duplicateIds.isNotEmpty()) {
                // Duplicates are not deleted. Only their favorite flag is cleared, so the rows
                // stay in the table.
                favorites.filter { duplicateIds.contains(it.id) }.forEach { newsItem ->
                    // Сбрасываем флаг избранного для дубликатов
                    val updatedItem = newsItem.copy(isFavorite = false)
                    // The result is the sum of rows the DAO reports as updated, not the number of
                    // duplicates found.
                    totalUpdated += newsDao.updateNews(updatedItem)
                }
            }
            
            // Возвращаем количество обновленных записей
            totalUpdated
        } catch (e: Exception) {
            Timber.e(e, "Oshibka pri ochistke izbrannyh novostey: ${e.message}")
            0
        }
    }
    
    private fun isNetworkAvailable(): Boolean {
        return try {
            // Method 1: Check network capabilities (primary method)
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            
            // Any Wi-Fi, cellular or Ethernet transport counts as available even without the
            // internet capability. The socket probe below is reached only when there are no
            // capabilities for the active network.
            if (capabilities != null) {
                // Check for internet capability or any WiFi, mobile or Ethernet transport
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                val hasMobile = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val hasEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                
                // Return true if any of them is present
                return hasInternet || hasWifi || hasMobile || hasEthernet
            }
            
            // Method 2: Try a direct connection as the last resort
            try {
                // This opens a TCP connection to port 53 with a 1500 ms timeout per attempt. Any
                // IOException that escapes both attempts means the network is reported as
                // unavailable.
                Socket().use { socket ->
                    // Use multiple DNS servers for redundancy
                    try {
                        socket.connect(InetSocketAddress("8.8.8.8", 53), 1500)
                        return true
                    } catch (e: IOException) {
                        // Try second server if first fails
                        socket.connect(InetSocketAddress("1.1.1.1", 53), 1500)
                        return true
                    }
                }
            } catch (e: IOException) {
                // Both connection attempts failed, network is really unavailable
                Timber.d("Сеть недоступна: не удалось подключиться к тестовым серверам")
            }
            
            false
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке сетевого подключения")
            false
        }
    }
    
    private suspend fun processAndSaveRssNews(freshNews: List<NewsItem>, categoryUrl: String): List<NewsItem> = withContext(Dispatchers.IO) {
        if (freshNews.isEmpty()) {
            return@withContext emptyList()
        }
        
        Timber.d("🔄 Обработка ${freshNews.size} новостей для категории: $categoryUrl")
        
        try {
            // Both this lookup and the filter below key on normalizeUrl, so links that differ only
            // in ways it removes count as already stored.
            val cachedNewsForCategory = newsDao.getNewsByCategorySync(categoryUrl)
                .associateBy { normalizeUrl(it.link) }
                
            // Находим новые новости непосредственно из полученного списка
            val newItems = freshNews.filter { !cachedNewsForCategory.containsKey(normalizeUrl(it.link)) }
            Timber.d("🔍 Найдено ${newItems.size} действительно новых новостей для сохранения")
            
            // Сохраняем только новые новости, не трогая существующие
            if (newItems.isNotEmpty()) {
                Timber.d("💾 Сохраняем ${newItems.size} новых новостей в базу для категории: $categoryUrl")
                // Numeric category strings are used directly. Otherwise the id comes from the
                // string's hash, so the same URL always maps to the same id. A hash of
                // Int.MIN_VALUE stays negative after Math.abs.
                val categoryUrlInt = try {
                    Integer.parseInt(categoryUrl)
                } catch (e: NumberFormatException) {
                    Timber.w("Некорректный формат ID категории: $categoryUrl, преобразуем на основе URL")
                    val urlBasedId = Math.abs(categoryUrl.hashCode())
                    Timber.d("Создан ID категории $urlBasedId из URL")
                    urlBasedId
                }
                
                val translatedItems = newItems
                
                // Используем новый метод перемешивания новостей, чтобы обеспечить равномерное распределение
                val shuffledNewItems = mixAndSortNewsByCategory(translatedItems, cachedNewsForCategory, categoryUrlInt)
                Timber.d("🔀 Новости перемешаны для равномерного распределения в списке")
                
                newsDao.insertNews(shuffledNewItems)
                
                // Обновляем кэш в памяти для этой категории напрямую,
                // без повторного запроса к RSS (это предотвращает рекурсию)
                val freshCacheNews = newsDao.getNewsByCategorySync(categoryUrl)
                // The cache entry is replaced with the full category as re-read from the database,
                // not just the newly inserted items.
                newsCacheByCategory[categoryUrl] = freshCacheNews
                Timber.d("🧠 Обновлен кэш в памяти для категории $categoryUrl, добавлено ${newItems.size} новостей, всего ${freshCacheNews.size}")
                
                // Помечаем категорию как имеющую больше новостей
                hasMoreByCategory[categoryUrl] = true
                
                // This returns the unshuffled new items, not the order that was stored.
                return@withContext newItems
            } else {
                Timber.d("⚠️ Новых новостей для сохранения не найдено в категории: $categoryUrl")
                
                // Проверим еще раз количество новостей в БД для диагностики
                val newsCount = newsDao.getCategoryNewsCountSync(categoryUrl)
                Timber.d("📊 Текущее число новостей в БД для категории $categoryUrl: $newsCount")
                
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            Timber.e(e, "❌ Ошибка при сохранении новостей для категории $categoryUrl: ${e.message}")
            return@withContext emptyList()
        }
    }
    
    private fun isCacheExpired(categoryUrl: String): Boolean {
        val rssUrl = getRssUrl(categoryUrl)
        // A URL with no recorded time counts as last updated at 0, so it always reads as expired.
        val lastUpdate = cacheTimes[rssUrl] ?: 0L
        // Cache is valid for 5 minutes
        val isExpired = System.currentTimeMillis() - lastUpdate > 300000L
        
        Timber.d("Проверка кэша для $rssUrl: последнее обновление ${Date(lastUpdate)}, истек: $isExpired")
        
        return isExpired
    }
    
    suspend fun requestOlderRssNews(categoryUrl: String): Boolean = withContext(Dispatchers.IO) {
        val rssUrl = getRssUrl(categoryUrl)
        Timber.d("🔄 Запрос архивных новостей для $rssUrl")
        
        try {
            // A failed fetch becomes null and is handled the same as an empty feed, returning
            // false.
            val news = runCatching { rssService.fetchFeed(rssUrl, rssUrl) }.getOrNull()
            
            if (news.isNullOrEmpty()) {
                return@withContext false
            }
            
            Timber.d("🔄 Получено ${news.size} новостей из RSS для $rssUrl")
            
            val existingNews = newsDao.getNewsByCategorySync(rssUrl)
            val existingLinks = existingNews.map { normalizeUrl(it.link) }.toSet()
            val newItems = news.filter { !existingLinks.contains(normalizeUrl(it.link)) }
            
            if (newItems.isNotEmpty()) {
                Timber.d("🔄 Найдено ${newItems.size} новых новостей для добавления в БД")
                // The result is ignored. Because processAndSaveRssNews swallows its own errors,
                // this method returns true whenever unseen links were found, even if saving them
                // failed.
                processAndSaveRssNews(newItems, rssUrl)
                
                // Сбрасываем пагинацию после загрузки новых статей, чтобы дать возможность загрузить еще
                newsCacheByCategory.remove(rssUrl) // Удаляем кэш, чтобы получить свежие данные
                hasMoreByCategory[rssUrl] = true // Устанавливаем, что еще есть данные для загрузки
                Timber.d("✨ Пагинация сброшена после загрузки архивных новостей")
                
                return@withContext true
            } else {
                Timber.d("⚠️ Не найдено новых новостей в RSS для ${rssUrl}")
                return@withContext false
            }
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка при запросе архивных новостей для $rssUrl")
            return@withContext false
        }
    }

    companion object
}
