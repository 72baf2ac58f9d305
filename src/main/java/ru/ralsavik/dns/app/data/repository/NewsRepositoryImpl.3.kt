package ru.ralsavik.dns.app.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import java.util.concurrent.ConcurrentHashMap
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

/**
 * Singleton, so all callers share the per-category maps.
 */
@Singleton
class NewsRepositoryImpl @Inject constructor() : NewsRepository {
    
    // Кэш для хранения уже загруженных новостей для каждой категории
    private val newsCacheByCategory = ConcurrentHashMap<String, List<NewsItem>>()
    
    // Пагинация: текущая страница для каждой категории
    private val currentPageByCategory = ConcurrentHashMap<String, Int>()
    
    // Флаг, указывающий, есть ли еще новости для загрузки
    private val hasMoreByCategory = ConcurrentHashMap<String, Boolean>()
    
    /**
     * Runs on the IO dispatcher. Any exception, including NoSuchElementException from first when
     * the flow ends without a non-Loading value, is logged and returned as a failure.
     */
    suspend fun loadMoreNewsWithResult(categoryUrl: String): Result<List<NewsItem>> = withContext(Dispatchers.IO) {
        try {
            val rssUrl = getRssUrl(categoryUrl)
            Timber.d("loadMoreNewsWithResult: Загрузка новостей для $rssUrl")
            
            // Ждём первый результат, отличный от состояния загрузки
            val flowResult = loadNews(categoryUrl, forceRefresh = true).first { it !is Resource.Loading }
            
            // Only a non-Loading result gets here. Null data becomes an empty list, and any other
            // state also gives an empty success.
            when (flowResult) {
                is Resource.Success -> Result.success(flowResult.data ?: emptyList())
                is Resource.Error -> Result.failure(Exception(flowResult.message ?: "Неизвестная ошибка при обновлении"))
                else -> Result.success(emptyList())
            }
        } catch (e: Exception) {
            Timber.e(e, "loadMoreNewsWithResult: Ошибка для $categoryUrl")
            Result.failure(e)
        }
    }
    
    suspend fun loadMoreNewsSimple(categoryUrl: String): List<NewsItem> = withContext(Dispatchers.IO) {
        loadMoreNews(categoryUrl)
    }
    
    suspend fun resetPagination(categoryUrl: String) {
        val rssUrl = getRssUrl(categoryUrl)
        // State is keyed by RSS URL, not category URL. The page goes back to 1, more news is
        // assumed and cached items are dropped.
        currentPageByCategory[rssUrl] = 1
        hasMoreByCategory[rssUrl] = true
        newsCacheByCategory.remove(rssUrl)
        Timber.d("✨ Сброшена пагинация для $rssUrl")
    }
    
    fun loadNewsSimple(categoryUrl: String, forceRefresh: Boolean): Flow<Resource<List<NewsItem>>> = flow {
        emit(Resource.Loading())
        
        val rssUrl = getRssUrl(categoryUrl)
        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Начало для категории $categoryUrl (RSS: $rssUrl), forceRefresh=$forceRefresh")
    }
    
    companion object
}
