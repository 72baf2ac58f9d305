package ru.ralsavik.dns.app.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.Result
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import ru.ralsavik.dns.app.data.api.NewsService
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.db.getNewsByLinkSync
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

/**
 * Singleton, so the per-category maps below are shared by every collector; all of them are keyed
 * by the URL from getRssUrl, not by the categoryUrl passed in.
 */
@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val newsService: NewsService,
    internal val rssService: RssService,
    internal val newsDao: NewsDao,
    @ApplicationContext private val context: Context
) : NewsRepository {
    companion object {
        private const val TAG = "NewsRepositoryImpl"
        private const val CACHE_EXPIRATION_MS = 5 * 60 * 1000L // 5 минут
        private const val PAGE_SIZE = 40 // Стандартный размер страницы для пагинации
        private const val MAX_CACHED_PAGES = 10 // Максимальное количество страниц
        private const val DEFAULT_CATEGORY_URL = "https://www.news-portal.example/rss.php"
        private const val NEWS_PER_PAGE = 40

        // Константы для кэширования
        private const val CACHE_EXPIRATION = 5 * 60 * 1000L // 5 минут
    }

    // Кэш времени последнего обновления для каждой категории
    private val cacheTimes = ConcurrentHashMap<String, Long>()
    
    // Последние переданные состояния для каждой категории
    private val _lastEmittedState = ConcurrentHashMap<String, Resource<List<NewsItem>>>()

    // Кэш новостей для каждой категории (categoryUrl -> список всех загруженных новостей)
    private val newsCacheByCategory = ConcurrentHashMap<String, MutableList<NewsItem>>()
    // Кэш текущей страницы для каждой категории (categoryUrl -> номер страницы)
    private val currentPageByCategory = ConcurrentHashMap<String, Int>()
    // Кэш флага наличия следующей страницы для каждой категории
    private val hasMoreByCategory = ConcurrentHashMap<String, Boolean>()
    // Сколько строк категории уже прочитано из БД (смещение дозагрузки; кэш после очистки короче)
    private val dbRowsReadByCategory = ConcurrentHashMap<String, Int>()
    // Сколько новостей срезано с начала кэша: номера страниц считаются от начала категории
    private val trimmedByCategory = ConcurrentHashMap<String, Int>()

    // Используем стандартный OkHttpClient без аутентификации
    internal val okHttpClient = OkHttpClient()

    /**
     * Always emits Loading first. Page 1, or a category with no cache yet, reads Room and then may
     * refresh from RSS; any later page is cut from the in-memory cache, topped up from Room when
     * short.
     */
    override fun loadNews(categoryUrl: String, forceRefresh: Boolean, page: Int): Flow<Resource<List<NewsItem>>> = flow<Resource<List<NewsItem>>> {
        emit(Resource.Loading())

        // The same mapping is applied again in onEach, so the stored last state lands under the
        // key that the error branches read.
        val rssInternalUrl = getRssUrl(categoryUrl) // Используем преобразованный URL

        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Начало для категории $categoryUrl (RSS: $rssInternalUrl), forceRefresh=$forceRefresh, page=$page")

        // Если это обновление (page=1) или кэш для категории еще не инициализирован
        if (page == 1 || !newsCacheByCategory.containsKey(rssInternalUrl)) {
             // Если forceRefresh или кэш просто отсутствует, сбрасываем состояние
             if (forceRefresh || !newsCacheByCategory.containsKey(rssInternalUrl)) {
                 // Resets the cache and hasMore only on forceRefresh or first use; a plain page 1
                 // keeps hasMore, though the cached list is still replaced by the Room read below.
                 newsCacheByCategory[rssInternalUrl] = mutableListOf()
                 hasMoreByCategory[rssInternalUrl] = true // Предполагаем, что есть еще новости
             }
             // Page 1 is shown again, so loading more starts from page 2
             currentPageByCategory[rssInternalUrl] = 1
             trimmedByCategory[rssInternalUrl] = 0

            // Сначала отправляем локальные данные из Room
            try {
                 // Используем cleanAndDistinctNews для первоначальной загрузки из БД
                 val dbNewsRaw = newsDao.getNewsByCategorySync(rssInternalUrl)
                 // Логируем заголовок и описание первого элемента из БД
                 val firstDbItem = dbNewsRaw.firstOrNull()
                 if (firstDbItem != null) {
                     Timber.d("💾 DB Read [${rssInternalUrl.takeLast(15)}]: Title='${firstDbItem.title.take(50)}...', Desc='${firstDbItem.description.take(50)}...'")
                 }
                 
                 val dbNews = cleanAndDistinctNews(dbNewsRaw, "DB Query for $rssInternalUrl")

                Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Найдено в БД ${dbNewsRaw.size}, после очистки ${dbNews.size} для $rssInternalUrl")
                 // Обновляем кэш данными из БД
                 newsCacheByCategory[rssInternalUrl] = dbNews.toMutableList()
                 dbRowsReadByCategory[rssInternalUrl] = dbNewsRaw.size
                 // Отправляем первые PAGE_SIZE для текущей страницы 1
                emit(Resource.Success(dbNews.take(PAGE_SIZE)))
                 // Устанавливаем hasMore, если в БД больше PAGE_SIZE новостей
                 hasMoreByCategory[rssInternalUrl] = dbNews.size > PAGE_SIZE
            } catch (e: Exception) {
                 Timber.e(e, "🔴 Ошибка чтения из БД для $rssInternalUrl")
                emit(Resource.Error("Ошибка чтения из базы данных: ${e.message}"))
            }

            // Проверяем необходимость обновления из сети
            val shouldRefresh = forceRefresh || isCacheExpired(rssInternalUrl)
            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Проверка необходимости обновления для $rssInternalUrl: forceRefresh=$forceRefresh, cacheExpired=${isCacheExpired(rssInternalUrl)}, shouldRefresh=$shouldRefresh")

            // Отправляем текущий кэш, если он не пуст
             val initialCache = newsCacheByCategory[rssInternalUrl] ?: mutableListOf()
             // The cache was just set from Room, so this usually repeats the previous Success;
             // distinctUntilChanged drops it only when it compares equal to what was sent before.
             if (initialCache.isNotEmpty()) {
                  Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Используем локальный кэш с ${initialCache.size} новостями для $rssInternalUrl")
                  emit(Resource.Success(initialCache.take(PAGE_SIZE)))
             }


            // Загружаем данные из сети если нужно и есть сеть
            if (shouldRefresh && isNetworkAvailable()) {
                Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Требуется обновление из сети для $rssInternalUrl")
                // runCatching catches failures of fetchFeed itself; this outer catch is for
                // exceptions thrown while saving or cleaning the fresh items.
                try {
                     val result = runCatching { rssService.fetchFeed(rssInternalUrl, rssInternalUrl, forceRefresh) }
                     if (result.isSuccess) {
                         val freshNews = result.getOrThrow()
                         Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Получено ${freshNews.size} новостей из RSS для $rssInternalUrl")

                         if (freshNews.isNotEmpty()) {
                             val newsFromDb = processAndSaveRssNews(freshNews, rssInternalUrl) // Обработка и сохранение
                             // Получаем из БД только что сохраненные + старые для обновления кэша
                             val updatedNewsRaw = newsFromDb // processAndSaveRssNews уже возвращает обновленный список из БД
                            // Применяем очистку и дедупликацию к результату из БД
                            val updatedNews = cleanAndDistinctNews(updatedNewsRaw, "After Save for $rssInternalUrl")
                             
                            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Сохранено и получено из БД ${updatedNewsRaw.size}, после очистки ${updatedNews.size}")

                             newsCacheByCategory[rssInternalUrl] = updatedNews.toMutableList()
                             dbRowsReadByCategory[rssInternalUrl] = updatedNewsRaw.size
                             // Отправляем первые PAGE_SIZE как страницу 1
                             emit(Resource.Success(updatedNews.take(PAGE_SIZE)))
                             // The timestamp is set only when RSS returned items, so an empty feed
                             // leaves the category expired and the next load tries the network
                             // again.
                             cacheTimes[rssInternalUrl] = System.currentTimeMillis() // Обновляем время кэша
                             hasMoreByCategory[rssInternalUrl] = updatedNews.size > PAGE_SIZE // Обновляем hasMore
                         } else {
                             Timber.w("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: RSS вернул пустой список для $rssInternalUrl, оставляем данные из БД")
                              // Оставляем то, что уже есть в кэше (загруженное из БД или старый кэш)
                              val currentCache = newsCacheByCategory[rssInternalUrl] ?: mutableListOf()
                              emit(Resource.Success(currentCache.take(PAGE_SIZE)))
                              hasMoreByCategory[rssInternalUrl] = currentCache.size > PAGE_SIZE
                         }
                     } else {
                         Timber.e(result.exceptionOrNull(), "🔴 ЗАГРУЗКА НОВОСТЕЙ Flow: Ошибка загрузки RSS для $rssInternalUrl")
                         val errorMsg = result.exceptionOrNull()?.message ?: "Неизвестная ошибка"
                         // The fallback data is whatever last passed onEach for this key; if that
                         // was Loading or Error, the cast gives null and the error carries no
                         // list.
                         emit(Resource.Error("Ошибка загрузки RSS: $errorMsg", (_lastEmittedState[rssInternalUrl] as? Resource.Success<List<NewsItem>>)?.data))
                     }

                } catch (e: Exception) {
                     Timber.e(e, "🔴 ЗАГРУЗКА НОВОСТЕЙ Flow: Исключение при загрузке из сети для $rssInternalUrl")
                    // При ошибке сети отправляем вместе с ошибкой последние успешно переданные данные
                     emit(Resource.Error("Ошибка сети: ${e.message}", (_lastEmittedState[rssInternalUrl] as? Resource.Success<List<NewsItem>>)?.data))
                }
            } else if (!isNetworkAvailable()) {
                Timber.w("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Нет сети, обновление для $rssInternalUrl пропущено")
                 // Уже отправили данные из кэша/БД выше, ничего не делаем
            } else {
                Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Обновление из сети для $rssInternalUrl не требуется")
                 // Уже отправили данные из кэша/БД выше, ничего не делаем
            }

        } else {
            // Это загрузка следующей страницы (page > 1)
            // 1. Проверяем, нужно ли вообще загружать следующую страницу
            val hasMore = hasMoreByCategory[rssInternalUrl] ?: true // По умолчанию считаем, что есть еще
             if (!hasMore) {
                 Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Нет больше старых новостей для $rssInternalUrl (page=$page)")
                 // Отправляем пустую страницу как Success, чтобы UI знал, что больше ничего не придет
                 emit(Resource.Success(emptyList()))
                 return@flow
            }

            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Загрузка страницы $page для $rssInternalUrl из кэша")
            currentPageByCategory[rssInternalUrl] = page

            // Получаем текущий кэш для категории
            var currentCache = newsCacheByCategory[rssInternalUrl] ?: mutableListOf()
            val trimmed = trimmedByCategory[rssInternalUrl] ?: 0

            // Если в кэше уже есть все необходимые данные для этой страницы
            if (trimmed + currentCache.size >= page * PAGE_SIZE && hasMore) { // Также проверяем hasMore, чтобы не грузить из БД, если уже нет смысла
                 // Догружаем из БД, если в кэше меньше, но есть еще старые в БД
            } else if (hasMore) {
                 // Reads up to two pages at once, after the category's rows already read from Room
                 // (not the cache size: the cache is deduplicated and trimmed).
                 try {
                     val currentSize = dbRowsReadByCategory[rssInternalUrl] ?: currentCache.size
                     Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Дозагрузка из БД для $rssInternalUrl (offset=$currentSize, limit=${PAGE_SIZE * 2})") // Грузим с запасом
                     // Используем пагинированный метод DAO
                      // Дозагружаем, только если есть признаки наличия еще данных
                      val paginatedNews = newsDao.getNewsByCategoryPaginatedSync(rssInternalUrl, currentSize, PAGE_SIZE * 2)
                    if (paginatedNews.isNotEmpty()) {
                        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Получено еще ${paginatedNews.size} новостей из БД для $rssInternalUrl")
                        currentCache.addAll(paginatedNews) // Добавляем в кэш
                        dbRowsReadByCategory[rssInternalUrl] = currentSize + paginatedNews.size
                        // Ограничиваем размер кэша, чтобы не раздувать память
                         if (currentCache.size > PAGE_SIZE * MAX_CACHED_PAGES) { // Размер кэша
                            val toRemove = currentCache.size - (PAGE_SIZE * MAX_CACHED_PAGES)
                            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Ограничение кэша, удаление $toRemove элементов")
                            // Trims from the head of the list, pages already sent. With PAGE_SIZE 40
                            // and MAX_CACHED_PAGES 10 the cap is 400 items, so a cache of 430 loses
                            // its first 30, and the page slices below start 30 items earlier.
                            currentCache.subList(0, toRemove).clear()
                            trimmedByCategory[rssInternalUrl] = trimmed + toRemove
                         }
                    } else {
                         // Если из БД ничего не пришло, значит, все подгрузили
                         hasMoreByCategory[rssInternalUrl] = false
                    }

                } catch (e: Exception) {
                    Timber.e(e, "🔴 Ошибка при дозагрузке новостей из БД для $rssInternalUrl")
                     // Продолжаем с текущим кэшем
                }
            }

            // Возвращаем нужный диапазон новостей для страницы с учетом обновленного кэша
            val startIndex = (page - 1) * PAGE_SIZE - (trimmedByCategory[rssInternalUrl] ?: 0)
            // Page 3 with 100 cached items gives start 80 and end min(120, 100) = 100, a short
            // last page.
            val endIndex = minOf(startIndex + PAGE_SIZE, currentCache.size)

            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Возвращаем новости для страницы $page ($startIndex-$endIndex из ${currentCache.size}). hasMore=${hasMoreByCategory[rssInternalUrl]}")
            
            // Проверка на случай, если requested page вышла за пределы кэша после ограничения размера
            if (startIndex >= currentCache.size) {
                // The page starts past the last loaded item: an empty page, since every cached
                // item was already sent on an earlier page.
                Timber.w("⚠️ Внимание! Некорректный расчет диапазона: startIndex($startIndex) >= размер кэша(${currentCache.size})")
                // Отправляем пустую страницу: все новости кэша уже отправлены
                val safeStartIndex = currentCache.size
                val safeEndIndex = currentCache.size
                Timber.d("🔄 Корректировка диапазона: новый диапазон ($safeStartIndex-$safeEndIndex)")
                emit(Resource.Success(emptyList()))
            } else {
                // A copy of the slice: the cached list changes with later pages.
                emit(Resource.Success(currentCache.subList(startIndex, endIndex).toList()))
            }

            // Проверяем, остались ли еще старые новости (если кэш полный)
            if (currentCache.size > endIndex) {
                 // Items beyond this page are already cached, so no count query is needed.
                 hasMoreByCategory[rssInternalUrl] = true
            } else {
                // Проверяем еще раз в БД, на случай если кэш не полный, а в БД точно больше
                 val totalCount = newsDao.getNewsCountByCategory(rssInternalUrl)
                 // The cache ran out at this page; Room's row count decides whether another page
                 // can still be fetched.
                 hasMoreByCategory[rssInternalUrl] = totalCount > (dbRowsReadByCategory[rssInternalUrl] ?: currentCache.size)
            }
             Timber.d("🔄 Обновлен флаг hasMore=${hasMoreByCategory[rssInternalUrl]} для $rssInternalUrl: ${currentCache.size}>$endIndex или больше в БД")
        }

    }.flowOn(Dispatchers.IO) // Выполняем все на IO диспетчере
     .distinctUntilChanged()
     .onEach { state -> _lastEmittedState[getRssUrl(categoryUrl)] = state } // Сохраняем последнее состояние

    // Метод загрузки следующей страницы новостей

    override suspend fun loadMoreNews(categoryUrl: String): List<NewsItem> = withContext(Dispatchers.IO) {
        val actualUrl = getRssUrl(categoryUrl)
        // State is keyed by the resolved RSS URL. A missing counter means page 1 is already shown,
        // so the first call requests page 2.
        val nextPage = currentPageByCategory.getOrDefault(actualUrl, 1) + 1

        Timber.d("Загрузка следующей страницы ($nextPage) для $actualUrl")

        try {
            // Проверяем, есть ли еще новости для загрузки
            if (hasMoreByCategory.getOrDefault(actualUrl, true)) {
                // Пробуем загрузить новости для следующей страницы из кэша
                val nextPageNews = loadNews(categoryUrl, false, nextPage).first { it !is Resource.Loading }
                val newsItems = when(nextPageNews) {
                    is Resource.Success -> nextPageNews.data ?: emptyList()
                    is Resource.Error -> nextPageNews.data ?: emptyList()
                    else -> emptyList()
                }

                if (newsItems.isNotEmpty()) {
                    // Обновляем текущую страницу
                    Timber.d("Загружено ${newsItems.size} новостей для страницы $nextPage категории $actualUrl")
                    // The counter only advances when items come back, so an empty result leaves
                    // the same page to be requested again.
                    currentPageByCategory[actualUrl] = nextPage
                    return@withContext newsItems
                } else {
                    Timber.d("В кэше/БД нет новостей для страницы $nextPage, пробуем загрузить напрямую из RSS для $actualUrl")
                    try {
                        // Пытаемся загрузить напрямую из RSS
                        val directRssResult = kotlin.runCatching { rssService.fetchFeed(actualUrl, actualUrl) }.getOrNull()

                        if (directRssResult != null && directRssResult.isNotEmpty()) {
                            Timber.d("Получено ${directRssResult.size} новостей из RSS напрямую для $actualUrl")

                            // Из полученных из RSS отсеиваем только те, которых нет в БД
                            val existingLinks = newsDao.getNewsByCategorySync(actualUrl).map { it.link }.toSet()
                            // Matching on link keeps already-stored items from being saved twice.
                            val newNewsItems = directRssResult.filter { it.link !in existingLinks }

                            if (newNewsItems.isNotEmpty()) {
                                Timber.d("Найдено ${newNewsItems.size} новых новостей из RSS, которых нет в БД")
                                // Сохраняем новые новости
                                val processed = processAndSaveRssNews(newNewsItems, actualUrl)

                                // Теперь из БД выбираем страницу
                                val allItems = newsDao.getNewsByCategorySync(actualUrl)
                                // Page 3 gives startIndex 80 and slice 80..119, cut short at
                                // allItems.size.
                                val startIndex = (nextPage - 1) * NEWS_PER_PAGE

                                if (startIndex < allItems.size) {
                                    val endIndex = min(startIndex + NEWS_PER_PAGE, allItems.size)
                                    val pageNews = allItems.subList(startIndex, endIndex)

                                    Timber.d("Возвращаем ${pageNews.size} новостей для страницы $nextPage после загрузки из RSS")
                                    return@withContext pageNews
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Other failures in the RSS branch also fall through to marking the end of
                        // the list.
                        Timber.e(e, "Ошибка при прямой загрузке из RSS для $actualUrl")
                    }

                    // Если пришли сюда — значит новостей на следующей странице действительно нет
                    Timber.d("Достигнут конец списка для $actualUrl после попытки загрузки из RSS")
                    // Later calls for this URL take the hasMore=false branch and return an empty
                    // list without loading.
                    hasMoreByCategory[actualUrl] = false
                    return@withContext emptyList()
                }
            } else {
                Timber.d("Для $actualUrl больше нет новостей (флаг hasMore=false)")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            // Flags and the page counter are left untouched here, so the same page can be
            // requested again.
            Timber.e(e, "Ошибка при загрузке следующей страницы для $actualUrl")
            return@withContext emptyList()
        }
    }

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

    // ====== Главные методы загрузки/обновления ======

    // Сначала отдаёт данные из БД и локального кэша, затем при необходимости обновляет их из RSS
    fun loadNewsForCategory(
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
            emit(Resource.Success(currentCachedNews.take(PAGE_SIZE)))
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

    
    /**
     * Возвращает поток новостей по указанной категории
     */
    override fun getNews(categoryUrl: String): Flow<List<NewsItem>> {
        return newsDao.getNewsByCategory(categoryUrl).flowOn(Dispatchers.IO)
    }
    
    /**
     * Возвращает поток новостей по указанной категории
     */
    override fun getNewsByCategory(categoryUrl: String): Flow<List<NewsItem>> {
        // Определяем канонический URL для категории
        val canonicalUrl = getRssUrl(categoryUrl)
        Timber.d("Запрос новостей для категории $categoryUrl (используется канонический URL: $canonicalUrl)")
        
        // Unlike getNews, which queries with the URL as given, this looks up news by the URL
        // returned from getRssUrl.
        return newsDao
            .getNewsByCategory(canonicalUrl)
            .flowOn(Dispatchers.IO)
    }
    
    /**
     * Возвращает поток новости по указанной ссылке
     */
    override fun getNewsByLink(link: String): Flow<NewsItem?> {
        return newsDao.getNewsByLink(link).flowOn(Dispatchers.IO)
    }

    /**
     * Возвращает поток избранных новостей
     */
    override fun getFavoriteNews(): Flow<List<NewsItem>> {
        return newsDao.getFavoriteNews().flowOn(Dispatchers.IO)
    }
    
    /**
     * Возвращает поток с ресурсом для избранных новостей
     */
    fun getFavoriteNewsWithStatus(): Flow<Resource<List<NewsItem>>> = flow {
        // The flow has no flowOn, so the blocking DAO reads and writes below run on the
        // collector's dispatcher. Each collection reruns the whole check, including any repairs.
        emit(Resource.Loading())
        try {
            Timber.d("Запрос избранных новостей из БД")
            val favorites = newsDao.getFavoriteNewsSync()
            Timber.d("Получено ${favorites.size} избранных новостей из БД")
            
            // Раздельно выводим в лог каждую полученную новость для отладки
            if (favorites.isNotEmpty()) {
                Timber.d("===== Список избранных новостей =====")
                favorites.forEach { 
                    Timber.d("Избранная: '${it.title}', ID: ${it.id}, URL: ${it.link}, категория: ${it.category}, дата обновления: ${dateFormatFromMillis(it.lastUpdated)}")
                }
                Timber.d("===== Конец списка избранных новостей =====")
            }
            
            // Проверяем на дубликаты и на правильность флага isFavorite
            val uniqueIds = mutableSetOf<String>()
            val duplicates = mutableListOf<NewsItem>()
            val nonFavoriteNews = mutableListOf<NewsItem>()
            
            favorites.forEach { favorite ->
                val normalizedLink = normalizeUrl(favorite.link)
                // Duplicates are judged by normalized link, not by ID. The first item with a given
                // link is kept, and every later one lands in duplicates.
                if (!uniqueIds.add(normalizedLink)) {
                    duplicates.add(favorite)
                }
                
                // Проверяем, что флаг isFavorite действительно true
                if (!favorite.isFavorite) {
                    nonFavoriteNews.add(favorite)
                    Timber.e("ОШИБКА: Новость в списке избранных, но флаг isFavorite = false: '${favorite.title}', ID: ${favorite.id}")
                }
            }
            
            // Устанавливаем isFavorite = true для неправильно отмеченных новостей
            if (nonFavoriteNews.isNotEmpty()) {
                Timber.w("Обнаружены новости с несоответствующим флагом избранного: ${nonFavoriteNews.size}")
                // Each repair has its own try, so one failed update does not stop the others or
                // turn the result into an Error. Failures are only logged.
                nonFavoriteNews.forEach { wrongNews ->
                    try {
                        val fixedNews = wrongNews.copy(isFavorite = true)
                        Timber.d("Исправление флага избранного для новости: '${wrongNews.title}', ID: ${wrongNews.id}")
                        newsDao.updateNewsSync(fixedNews)
                    } catch (e: Exception) {
                        Timber.e(e, "Ошибка при исправлении флага избранного: ${e.message}")
                    }
                }
            }
            
            if (duplicates.isNotEmpty()) {
                Timber.w("Обнаружены дубликаты в избранных новостях: ${duplicates.size}")
                
                // Очищаем избранное от дубликатов
                val cleaned = cleanFavorites()
                Timber.d("Удалено $cleaned дубликатов из избранного")
            }
            
            // Если были исправлены данные, повторно загружаем список
            if (duplicates.isNotEmpty() || nonFavoriteNews.isNotEmpty()) {
                val refreshedFavorites = newsDao.getFavoriteNewsSync()
                Timber.d("После обработки осталось ${refreshedFavorites.size} избранных новостей")
                Timber.d("Загружено ${refreshedFavorites.size} избранных новостей")
                emit(Resource.Success(refreshedFavorites))
            } else {
                Timber.d("Загружено ${favorites.size} избранных новостей")
                emit(Resource.Success(favorites))
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при получении избранных новостей: ${e.message}")
            // Falls back to fixed text, so Error always carries a non-null message.
            emit(Resource.Error(e.message ?: "Неизвестная ошибка"))
        }
    }
    
    /**
     * Вспомогательный форматтер даты
     */
    private fun dateFormatFromMillis(timeMillis: Long): String {
        // A new formatter is made per call, so no instance is shared between threads. For example,
        // 0 gives "01.01.1970 00:00:00" in UTC, but the device time zone applies.
        return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))
    }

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
            // The row stays in the table; only its favourite flag is flipped in place.
            toggleFavoriteResult(newsItem)
        }
    }

    override suspend fun markAsRead(newsItem: NewsItem): Int {
        return withContext(Dispatchers.IO) {
            try {
                val updatedNews = newsItem.copy(isRead = true)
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
     * Принудительно обновляет категорию из RSS и возвращает её новости
     */
    override suspend fun refreshNews(categoryUrl: String): List<NewsItem> {
        return RefreshNews(categoryUrl, this)()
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
                    val dbNewsOnError = newsDao.getNewsByCategorySync(rssUrl)
                    Log.w(TAG, "Ошибка загрузки RSS, возвращаем из БД ${dbNewsOnError.size} новостей для $categoryName")
                    return@withContext cleanAndDistinctNews(dbNewsOnError, "$logTag RSS Error Fallback")
                }

                Log.d(TAG, "Загружено из RSS по URL: ${rssNewsList.size} элементов")
                // An empty feed writes nothing and returns the cached rows, so rows already stored
                // are never cleared.
                if (rssNewsList.isEmpty()) {
                    Log.w(TAG, "RSS вернул пустой список для $rssUrl")
                    val dbNewsOnEmptyRss = newsDao.getNewsByCategorySync(rssUrl)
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

// ========================================================================================
// УНИВЕРСАЛЬНОЕ ПРАВИЛО ДЕДУПЛИКАЦИИ ДЛЯ ФУНКЦИЙ ЗАГРУЗКИ НОВОСТЕЙ
// ========================================================================================

internal fun normalizeUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.isBlank()) return ""

    if (trimmed.contains("news.example/page.php")) {
        val id = extractParamFromUrl(trimmed, "id")
        if (id != null) return "https://www.news.example/page.php?id=$id".lowercase()
    }

    var result = trimmed
    val queryIndex = result.indexOf("?")
    if (queryIndex > 0) result = result.substring(0, queryIndex)
    val hashIndex = result.indexOf("#")
    if (hashIndex > 0) result = result.substring(0, hashIndex)
    if (result.endsWith("/")) result = result.substring(0, result.length - 1)
    return result.lowercase()
}

/**
 * УНИВЕРСАЛЬНАЯ ДЕДУПЛИКАЦИЯ
 * Единственное правило: Уникальность только по URL (после нормализации, в нижнем регистре)
 *
 * @param news Список новостей
 * @param context Контекст для логов (например "loadNews", "loadMoreNews")
 * @return Очищенный список новостей
 */
internal fun cleanAndDistinctNews(news: List<NewsItem>?, context: String): List<NewsItem> {
    // 🔍 ОТЛАДКА: Размер входных данных
    val incomingSize = news?.size ?: 0
    Timber.d("🧹 cleanAndDistinctNews ($context): Входной размер = $incomingSize")

    val filtered = (news ?: emptyList())
        .filter { it.link.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { normalizeUrl(it.link) }
        .sortedByDescending { it.pubDate }

    // 👇 Вывод информации об изображениях для первых 5 статей
    filtered.take(5).forEach { item ->
        Timber.d("🧹 cleanAndDistinctNews ($context): Item '${item.title.take(30)}...' | Image URL: '${item.imageUrl}'")
    }

    // ⚠️ Если размеры отличаются (потеря данных), логируем.
    if (incomingSize != filtered.size) {
        Timber.w("🧹 cleanAndDistinctNews ($context): Отфильтровано ${incomingSize - filtered.size} элементов. Выходной размер = ${filtered.size}")
    }

    return filtered
}

// ========================================================================================
// ОБЩИЕ УТИЛИТЫ
// ========================================================================================

private fun extractParamFromUrl(url: String, paramName: String): String? {
    val queryStart = url.indexOf('?')
    if (queryStart < 0) return null
    val queryPart = url.substring(queryStart + 1)
    val params = queryPart.split('&')
    for (param in params) {
        val keyValue = param.split('=')
        if (keyValue.size == 2 && keyValue[0] == paramName) return keyValue[1]
    }
    return null
}

private fun isCacheFresh(category: String): Boolean {
    val key = if (category.isBlank()) "all" else category
    val lastUpdate = cacheTimes[key] ?: 0L
    return System.currentTimeMillis() - lastUpdate < CACHE_EXPIRATION_MS
}

private fun setLastUpdateTime(category: String) {
    val key = if (category.isBlank()) "all" else category
    cacheTimes[key] = System.currentTimeMillis()
}

override suspend fun updateFavorites(favorites: List<NewsItem>) {
    try {
        // Stops at the first failing update; earlier items stay updated and the error is rethrown.
        favorites.forEach { newsDao.updateNews(it) }
        val count: Int = favorites.size
        Log.d("NewsRepository", "Успешно обновлен список избранных, количество: $count")
    } catch (e: Exception) {
        Log.e("NewsRepository", "Ошибка при обновлении списка избранных", e)
        throw e
    }
}

/**
 * Загружает и парсит полные данные для одной новости, если их нет.
 * Использует Jsoup для парсинга HTML.
 */
override suspend fun loadNewsDetails(newsItem: NewsItem): Result<NewsItem> {
    Timber.d("🔍 Загрузка деталей новости: ${newsItem.title}")

    // Every failure path returns success with the unchanged item, so callers detect a missing
    // result by fullText still being blank, not by a failure.
    return try {
        // Если полный текст уже есть, просто возвращаем элемент
        if (newsItem.fullText.isNotBlank()) {
            Timber.d("📄 Новость уже имеет полный текст, возвращаем как есть")
            return Result.success(newsItem)
        }

        // Проверяем, сохранена ли новость с полным текстом в БД
        val existingNews = newsDao.getNewsByLinkSync(newsItem.link)
        // The stored copy is returned as is, so its fields win over those of the passed item.
        if (existingNews != null && existingNews.fullText.isNotBlank()) {
            Timber.d("📄 Найдена версия новости с полным текстом в БД, возвращаем её")
            return Result.success(existingNews)
        }

        Timber.d("🌐 Загрузка HTML-страницы новости по ссылке: ${newsItem.link}")
        val request = Request.Builder()
            .url(newsItem.link)
            .header("User-Agent", "Mozilla/5.0 RalsavikApp Android")
            .build()

        // Blocking call, so it runs on the IO dispatcher.
        val response = withContext(Dispatchers.IO) { okHttpClient.newCall(request).execute() }
        if (!response.isSuccessful) {
            Timber.e("🔴 Ошибка загрузки HTML: ${response.code}")
            return Result.success(newsItem)
        }

        val html = withContext(Dispatchers.IO) { response.body?.string() }
        if (html.isNullOrBlank()) {
            Timber.e("🔴 Получено пустое тело ответа")
            return Result.success(newsItem)
        }

        val document = Jsoup.parse(html)

        // Ищем основной контент (поддерживаем разные варианты вёрстки)
        var contentElement: Element? = document.select(".news-entry").firstOrNull()
        // Layouts are tried in a fixed order: .news-entry, then article, then .entry-content; the
        // first match wins.
        if (contentElement == null) {
            contentElement = document.select("article").firstOrNull()
            if (contentElement == null) contentElement = document.select(".entry-content").firstOrNull()
        }

        if (contentElement == null) {
            Timber.e("🔴 Не удалось найти контент новости на странице")
            return Result.success(newsItem)
        }

        // Удаляем ненужные элементы
        contentElement.select(".adsbygoogle, .advertisement, script, ins, .share-block, .comments").remove()

        // Берём первые два абзаца для краткого описания
        val paragraphs = contentElement.select("p").take(2)
        // fullText ends up as HTML of at most two paragraphs, or plain text when there is no p
        // element. Over 400 characters it is cut to 400 plus an ellipsis, 401 in all.
        var shortOrFullHtml = if (paragraphs.isNotEmpty()) {
            paragraphs.joinToString("\n") { it.outerHtml() }
        } else {
            // Если нет явных абзацев, берём весь текст
            contentElement.text()
        }
        // Обрезаем слишком длинный результат
        if (shortOrFullHtml.length > 400) shortOrFullHtml = shortOrFullHtml.substring(0, 400) + "…"

        // Если изображение пустое, пробуем вытащить первое из контента
        var extractedImageUrl = newsItem.imageUrl
        if (extractedImageUrl.isBlank()) {
            val firstImg = contentElement.select("img").firstOrNull()
            if (firstImg != null) {
                // The document is parsed without a base URI, so absUrl yields an empty string for
                // a relative src; the raw attribute is then used instead.
                val src = firstImg.absUrl("src").ifBlank { firstImg.attr("src").ifBlank { "" } }
                extractedImageUrl = normalizeUrl(src.trim())
            }
        }

        val updatedItem = newsItem.copy(
            fullText = shortOrFullHtml,
            imageUrl = extractedImageUrl,
            isRead = true,
            lastUpdated = System.currentTimeMillis()
        )

        // Сохраняем обновленную новость в БД
        try {
            // A failed save is only logged; the updated item is still returned.
            newsDao.updateNewsSync(updatedItem)
            Timber.d("✅ Новость успешно обновлена полным текстом (${shortOrFullHtml.length} символов)")
        } catch (e: Exception) {
            Timber.e(e, "🔴 Ошибка при сохранении обновленной новости в БД")
        }

        Result.success(updatedItem)
    } catch (e: Exception) {
        Timber.e(e, "🔴 Ошибка при загрузке деталей новости: ${e.message}")
        Result.success(newsItem)
    }
}

override suspend fun checkForNewNews(since: Date): Result<List<NewsItem>> = checkForNewNewsBody(since)

override suspend fun saveNews(newsItem: NewsItem): Long = withContext(Dispatchers.IO) {
    newsDao.insertNews(newsItem)
}

// Очищает все новости, сохраняя избранные
override suspend fun deleteAllNews() {
    withContext(Dispatchers.IO) {
        try {
            val favorites = newsDao.getFavoriteNewsSync()
            Timber.d("🗑️ ОЧИСТКА БД: Сохраняем ${favorites.size} избранных новостей перед очисткой")
            val deleted = newsDao.deleteAllNews()
            Timber.d("🗑️ ОЧИСТКА БД: Удалено $deleted записей")
            if (favorites.isNotEmpty()) {
                val restored = newsDao.insertNews(favorites)
                Timber.d("🗑️ ОЧИСТКА БД: Восстановлено ${restored.size} избранных новостей")
            }
            cacheTimes.clear()
        } catch (e: Exception) {
            Timber.e(e, "🔴 ОЧИСТКА БД: Ошибка при очистке всех новостей: ${e.message}")
        }
    }
}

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

    internal suspend fun updateCachedNews(
        freshNews: List<NewsItem>,
        categoryUrl: String
    )  = withContext(Dispatchers.IO) {
        mergeFreshNewsIntoCache(this@NewsRepositoryImpl, freshNews, categoryUrl)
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
            val favorites = newsDao.getFavoriteNewsSync()
            
            // Группируем по URL и сохраняем только один экземпляр каждой новости
            val uniqueUrls = HashSet<String>()
            // HashSet.add returns false for a normalized link it has already seen, so the first
            // favorite per link is kept and every later one is flagged. Which copy survives
            // depends on the order getFavoriteNewsSync returns.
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
    
    /**
     * Merges the fresh feed into the category's rows (category = categoryUrl) and returns what the
     * database holds for the category afterwards.
     */
    private suspend fun processAndSaveRssNews(freshNews: List<NewsItem>, categoryUrl: String): List<NewsItem> = withContext(Dispatchers.IO) {
        ProcessAndSaveRssNews(categoryUrl, freshNews, this@NewsRepositoryImpl)()
    }
    
    private fun isCacheExpired(categoryUrl: String): Boolean {
        val rssUrl = getRssUrl(categoryUrl)
        // A URL with no recorded time counts as last updated at 0, so it always reads as expired.
        val lastUpdate = cacheTimes[rssUrl] ?: 0L
        // Cache is valid for 5 minutes
        val isExpired = System.currentTimeMillis() - lastUpdate > CACHE_EXPIRATION_MS
        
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
                // The result is ignored; a failed save throws and is caught below, giving false.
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
}
