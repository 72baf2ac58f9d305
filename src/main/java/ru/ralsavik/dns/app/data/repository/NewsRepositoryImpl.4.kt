package ru.ralsavik.dns.app.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val rssService: RssService,
    private val newsDao: NewsDao
) : NewsRepository {

    companion object

    /**
     * Дополнительные свойства для отслеживания времени последнего обновления
     */
    private val cacheTimes = mutableMapOf<String, Long>()

    // Кэш для хранения последнего значения каждого Flow
    private val _lastEmittedState: ConcurrentHashMap<String, Resource<List<NewsItem>>> = ConcurrentHashMap()
    
    /**
     * Кэш новостей для каждой категории
     */
    private val newsCacheByCategory = ConcurrentHashMap<String, List<NewsItem>>()

    // ====== Главные методы загрузки/обновления ======

    // Сначала отдаёт данные из БД и локального кэша, затем при необходимости обновляет их из RSS
    override fun loadNewsForCategory(
        categoryUrl: String,
        forceRefresh: Boolean
    ): Flow<Resource<List<NewsItem>>> = flow<Resource<List<NewsItem>>> {
        // Collectors always receive Loading first.
        emit(Resource.Loading())
        val rssUrl = getRssUrl(categoryUrl)
        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Начало для категории $categoryUrl (RSS: $rssUrl), forceRefresh=$forceRefresh")
        // Starts empty so the fallback on an empty feed still has a list when the database read
        // throws.
        var cachedNews: List<NewsItem> = emptyList()
        try {
            cachedNews = newsDao.getNewsByCategorySync(rssUrl)
            val sample = cachedNews.firstOrNull()
            if (sample != null) {
                Timber.d("💾 DB Read [${rssUrl.takeLast(15)}]: Title='${sample.title.take(50)}...', Desc='${sample.description.take(50)}...'")
            }
            val cleanedNews = cleanAndDistinctNews(cachedNews, "DB Query for $rssUrl")
            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Найдено в БД ${cachedNews.size}, после очистки ${cleanedNews.size} для $rssUrl")
            emit(Resource.Success(cleanedNews))
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка чтения из БД для $rssUrl")
            emit(Resource.Error("Ошибка чтения из базы данных: ${e.message}"))
        }
        // With forceRefresh set, the cache age is not consulted.
        val needUpdate = forceRefresh || isCacheExpired(rssUrl)
        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Проверка необходимости обновления для $rssUrl: forceRefresh=$forceRefresh, cacheExpired=${isCacheExpired(rssUrl)}, shouldRefresh=$needUpdate")
        val currentCachedNews = newsCacheByCategory[rssUrl] ?: emptyList()
        if (currentCachedNews.isNotEmpty()) {
            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Используем локальный кэш с ${currentCachedNews.size} новостями для $rssUrl")
            // At most 40 items are emitted from the in-memory cache.
            emit(Resource.Success(currentCachedNews.take(40)))
        }
        // Without a refresh or without network, the flow ends after the database and cache
        // emissions, and cacheTimes stays unchanged.
        if (!needUpdate || !isNetworkAvailable()) {
            if (!isNetworkAvailable()) {
                Timber.w("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Нет сети, обновление для $rssUrl пропущено")
            } else {
                Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Обновление из сети для $rssUrl не требуется")
            }
            return@flow
        }
        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Требуется обновление из сети для $rssUrl")
        try {
            // runCatching turns fetch failures into onFailure. The outer try still catches
            // exceptions thrown while saving or emitting inside onSuccess.
            val rssResult = runCatching { rssService.fetchFeed(rssUrl, rssUrl) }
            rssResult.fold(
                onSuccess = { freshNews ->
                    Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Получено ${freshNews.size} новостей из RSS для $rssUrl")
                    if (freshNews.isEmpty()) {
                        Timber.w("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: RSS вернул пустой список для $rssUrl, оставляем данные из БД")
                        // This falls back to the list read from the database earlier. If that read
                        // failed, cachedNews is still empty and an empty Success is emitted.
                        emit(Resource.Success(cleanAndDistinctNews(cachedNews, "RSS Empty Fallback for $rssUrl")))
                        return@fold
                    }
                    val finalNews = processAndSaveRssNews(freshNews, rssUrl)
                    val cleaned = cleanAndDistinctNews(finalNews, "After Save for $rssUrl")
                    Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Сохранено и получено из БД ${finalNews.size}, после очистки ${cleaned.size}")
                    emit(Resource.Success(cleaned))
                    cacheTimes[rssUrl] = System.currentTimeMillis()
                },
                onFailure = { e ->
                    Timber.e(e, "🔴 ЗАГРУЗКА НОВОСТЕЙ Flow: Ошибка загрузки RSS для $rssUrl")
                    emit(Resource.Error("Ошибка загрузки RSS: ${e.message ?: "Неизвестная ошибка"}", (_lastEmittedState[rssUrl] as? Resource.Success<List<NewsItem>>)?.data))
                }
            )
        } catch (e: Exception) {
            Timber.e(e, "🔴 ЗАГРУЗКА НОВОСТЕЙ Flow: Исключение при загрузке из сети для $rssUrl")
            emit(Resource.Error("Ошибка сети: ${e.message}", (_lastEmittedState[rssUrl] as? Resource.Success<List<NewsItem>>)?.data))
        }
    }.flowOn(Dispatchers.IO)
     .distinctUntilChanged()
     .onEach { resource -> _lastEmittedState[getRssUrl(categoryUrl)] = resource }

}
