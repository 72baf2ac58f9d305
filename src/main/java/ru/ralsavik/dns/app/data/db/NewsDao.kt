/*
 * Declares Room queries over the news table. Flow methods emit fresh results whenever the table
 * changes, while suspend methods run once. Every list query returns the newest timestamp first,
 * except the link-only and IN lookups. Inserts use IGNORE, so a row clashing with an existing key
 * is skipped and the stored copy, favorite flag included, stays as it was.
 */
package ru.ralsavik.dns.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.ralsavik.dns.app.data.model.NewsItem

@Dao
interface NewsDao {
    @Query("SELECT * FROM news ORDER BY timestamp DESC")
    fun getAllNews(): Flow<List<NewsItem>>

    @Query("SELECT * FROM news WHERE category = :category ORDER BY timestamp DESC")
    fun getNewsByCategory(category: String): Flow<List<NewsItem>>

    /**
     * Removes only the category's non-favorite rows and returns how many were deleted, 0 if none
     * matched.
     */
    @Query("DELETE FROM news WHERE category = :category AND favorite = 0")
    suspend fun deleteNewsByCategoryExceptFavorites(category: String): Int

    @Query("SELECT * FROM news WHERE category = :category ORDER BY timestamp DESC")
    suspend fun getNewsByCategorySync(category: String): List<NewsItem>

    @Query("SELECT * FROM news ORDER BY timestamp DESC LIMIT 3")
    suspend fun getLatestThreeNews(): List<NewsItem>

    @Query("SELECT link FROM news WHERE category = :category")
    suspend fun getNewsLinksByCategorySync(category: String): List<String>

    @Query("SELECT link FROM news")
    suspend fun getAllNewsLinksSync(): List<String>

    /**
     * Returns the new rowId, or -1 when a key conflict made the insert be ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNews(newsItem: NewsItem): Long
    
    @Query("SELECT * FROM news WHERE link = :link LIMIT 1")
    fun getNewsByLink(link: String): Flow<NewsItem?>

    /**
     * Returns one rowId per input item in input order, with -1 for each skipped item.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNews(newsItems: List<NewsItem>): List<Long>

    @Update
    suspend fun updateNews(newsItem: NewsItem): Int

    @Query("DELETE FROM news WHERE category = :category")
    suspend fun deleteNewsByCategory(category: String): Int

    @Delete
    suspend fun deleteNews(newsItem: NewsItem): Int

    @Query("SELECT * FROM news WHERE favorite = 1 ORDER BY timestamp DESC")
    fun getFavoriteNews(): Flow<List<NewsItem>>

    @Query("DELETE FROM news")
    suspend fun deleteAllNews(): Int

    @Delete
    suspend fun deleteNewsItem(newsItem: NewsItem): Int

    @Query("SELECT * FROM news WHERE id = :id LIMIT 1")
    suspend fun getNewsById(id: Long): NewsItem?

    @Update
    suspend fun updateNewsItem(newsItem: NewsItem): Int

    /**
     * Takes limit before offset and has no default limit, while getNewsByCategoryPaginatedSync
     * takes offset first and defaults limit to 20. Both bind by name, so callers passing arguments
     * by position must follow each method's own order. With limit 20, page 3 uses offset 40 and
     * returns rows 41 to 60.
     */
    @Query("SELECT * FROM news WHERE category = :category ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getNewsByCategoryPaginated(category: String, limit: Int, offset: Int = 0): List<NewsItem>

    @Query("SELECT COUNT(*) FROM news WHERE category = :category")
    suspend fun getNewsCountByCategory(category: String): Int

    @Query("SELECT * FROM news WHERE category = :category ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getNewsByCategoryPaginatedSync(category: String, offset: Int = 0, limit: Int = 20): List<NewsItem>

    /**
     * The query is wrapped in % on both sides for a substring match, which SQLite treats as
     * case-insensitive only for ASCII. Any % or _ inside the query acts as a wildcard. An empty
     * query matches every row with a non-null title or description.
     */
    @Query("SELECT * FROM news WHERE title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%' ORDER BY timestamp DESC")
    fun searchNews(query: String): Flow<List<NewsItem>>

    @Query("SELECT * FROM news WHERE (title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%') AND (category = :category) ORDER BY timestamp DESC")
    suspend fun searchNewsWithCategory(query: String, category: String): List<NewsItem>

    @Query("SELECT * FROM news WHERE (title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%') AND (category = :category) ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun searchNewsWithCategoryPaginated(query: String, category: String, limit: Int, offset: Int): List<NewsItem>

    @Query("SELECT * FROM news WHERE title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%' ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun searchNewsPaginated(query: String, limit: Int, offset: Int): List<NewsItem>

    @Query("SELECT * FROM news WHERE link IN (:links)")
    suspend fun getNewsByLinks(links: List<String>): List<NewsItem>

    /**
     * Находит новость по нормализованной ссылке (с исключением UTM меток)
     */
    @Query("SELECT * FROM news WHERE " +
            "REPLACE(link, '?utm_source=rss&utm_medium=rss&utm_campaign=rss', '') = :normalizedLink " +
            "OR REPLACE(REPLACE(link, '?utm_source=rss&utm_medium=rss&utm_campaign=rss', ''), '&utm_source=rss&utm_medium=rss&utm_campaign=rss', '') = :normalizedLink " +
            "OR REPLACE(REPLACE(REPLACE(link, '?utm_source=rss&utm_medium=rss&utm_campaign=rss', ''), '&utm_source=rss&utm_medium=rss&utm_campaign=rss', ''), '&utm_source=rss&utm_medium=rss&utm_campaign=rss', '') = :normalizedLink " +
            "LIMIT 1")
    /**
     * Each OR branch strips the fixed RSS tracking suffix from the stored link before comparing.
     * So a stored P?utm_source=rss&utm_medium=rss&utm_campaign=rss matches P, and
     * P?id=1&utm_source=rss&utm_medium=rss&utm_campaign=rss matches P?id=1. Because REPLACE runs
     * on each row, no index on link is used.
     */
    suspend fun getNewsItemByNormalizedLink(normalizedLink: String): NewsItem?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNewsItem(newsItem: NewsItem): Long

    @Query("SELECT * FROM news WHERE favorite = 1 ORDER BY timestamp DESC")
    suspend fun getFavoriteNewsSync(): List<NewsItem>
}
