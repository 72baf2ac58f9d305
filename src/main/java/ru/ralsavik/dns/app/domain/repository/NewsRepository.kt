/*
 * Declares the news data contract, which domain code such as the favorite-toggling use case
 * depends on. Items are addressed by category URL, link or numeric id. Observable reads return
 * Flow, while one-shot loads and writes suspend and return lists, Result, Resource, Long or Int
 * values.
 */
package ru.ralsavik.dns.app.domain.repository

import java.util.Date

import kotlinx.coroutines.flow.Flow

import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource

interface NewsRepository {
    // Методы для получения новостей
    suspend fun refreshNews(categoryUrl: String): List<NewsItem>
    
    /**
     * Returns a Flow to collect, whereas refreshNews and loadMoreNews suspend and return a single
     * list.
     */
    fun getNews(categoryUrl: String): Flow<List<NewsItem>>
    suspend fun loadMoreNews(categoryUrl: String): List<NewsItem>
    suspend fun clearNewsByCategory(category: String): Int
    suspend fun clearAllNews(): Int
    fun searchNews(query: String): Flow<List<NewsItem>>
    
    // Методы для работы с избранными новостями
    fun getFavoriteNews(): Flow<List<NewsItem>>
    suspend fun updateFavorites(favorites: List<NewsItem>)
    /**
     * Wraps its result in a Resource that carries a NewsItem, not a bare number.
     */
    suspend fun toggleFavorite(newsItem: NewsItem): Resource<NewsItem>
    suspend fun markAsRead(newsItem: NewsItem): Int
    suspend fun markAsRead(link: String): Int
    
    // Методы для работы с новостями по категории
    fun getNewsByCategory(categoryUrl: String): Flow<List<NewsItem>>
    
    // Методы для проверки и загрузки новостей
    suspend fun checkForNewNews(since: Date): Result<List<NewsItem>>
    
    suspend fun loadNewsByUrl(url: String, category: String): List<NewsItem>
    
    /**
     * By default this requests page 1 without a forced refresh, and overriding implementations
     * cannot redeclare these defaults.
     */
    fun loadNews(categoryUrl: String, forceRefresh: Boolean = false, page: Int = 1): Flow<Resource<List<NewsItem>>>
    
    // Методы для работы с базой данных
    suspend fun saveNews(newsItem: NewsItem): Long
    /**
     * The element type is nullable, so collectors must handle null.
     */
    fun getNewsByLink(link: String): Flow<NewsItem?>
    suspend fun insertNews(newsItem: NewsItem): Long
    suspend fun insertNews(newsItems: List<NewsItem>): List<Long>
    suspend fun updateNews(newsItem: NewsItem): Int
    suspend fun deleteNews(newsItem: NewsItem): Int
    suspend fun deleteAllNews()
    
    // Методы для получения детальной информации о новости
    suspend fun loadNewsDetails(newsItem: NewsItem): Result<NewsItem>
    
    suspend fun refreshInBackground(categoryUrl: String)
    suspend fun cleanFavorites(): Int
    /**
     * Keyed by numeric id rather than by a NewsItem or link.
     */
    suspend fun setFavoriteStatus(newsId: Long, isFavorite: Boolean): Int
}
