package ru.ralsavik.dns.app.data.repository

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import ru.ralsavik.dns.app.data.api.NewsService
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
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

        // Константы для кэширования
        private const val CACHE_EXPIRATION = 5 * 60 * 1000L // 5 минут
    }

    // Кэш времени последнего обновления для каждой категории
    private val cacheTimes = mutableMapOf<String, Long>()
    
    // Последние переданные состояния для каждой категории
    private val _lastEmittedState = ConcurrentHashMap<String, Resource<List<NewsItem>>>()

    // Кэш новостей для каждой категории (categoryUrl -> список всех загруженных новостей)
    private val newsCacheByCategory = ConcurrentHashMap<String, MutableList<NewsItem>>()
    // Кэш текущей страницы для каждой категории (categoryUrl -> номер страницы)
    private val currentPageByCategory = ConcurrentHashMap<String, Int>()
    // Кэш флага наличия следующей страницы для каждой категории
    private val hasMoreByCategory = ConcurrentHashMap<String, Boolean>()

    // Используем стандартный OkHttpClient без аутентификации
    internal val okHttpClient = OkHttpClient()

    /**
     * Always emits Loading first. Page 1, or a category with no cache yet, reads Room and then may
     * refresh from RSS; any later page is cut from the in-memory cache, topped up from Room when
     * short.
     */
    override fun loadNews(categoryUrl: String, forceRefresh: Boolean, page: Int): Flow<Resource<List<NewsItem>>> = flow {
        emit(Resource.Loading())

        // The same mapping is applied again in onEach, so the stored last state lands under the
        // key that the error branches read.
        val rssInternalUrl = getRssUrl(categoryUrl) // Используем преобразованный URL

        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Начало для категории $categoryUrl (RSS: $rssInternalUrl), forceRefresh=$forceRefresh, page=$page")

        // Если это обновление (page=1) или кэш для категории еще не инициализирован
        if (page == 1 || !newsCacheByCategory.containsKey(rssInternalUrl)) {
             // Если forceRefresh или кэш просто отсутствует, сбрасываем состояние
             if (forceRefresh || !newsCacheByCategory.containsKey(rssInternalUrl)) {
                 // Resets the counters only on forceRefresh or first use; a plain page 1 keeps
                 // them, though the cached list is still replaced by the Room read below.
                 newsCacheByCategory[rssInternalUrl] = mutableListOf()
                 currentPageByCategory[rssInternalUrl] = 1
                 hasMoreByCategory[rssInternalUrl] = true // Предполагаем, что есть еще новости
             }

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
                     val result = runCatching { rssService.fetchFeed(rssInternalUrl, rssInternalUrl) }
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
                 // Отправляем текущий кэш как Success, чтобы UI знал, что больше ничего не придет
                 val currentCache = newsCacheByCategory[rssInternalUrl] ?: mutableListOf()
                 // Sends the whole cache, not a page slice.
                 emit(Resource.Success(currentCache))
                 return@flow
            }

            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Загрузка страницы $page для $rssInternalUrl из кэша")
            currentPageByCategory[rssInternalUrl] = page

            // Получаем текущий кэш для категории
            var currentCache = newsCacheByCategory[rssInternalUrl] ?: mutableListOf()

            // Если в кэше уже есть все необходимые данные для этой страницы
            if (currentCache.size >= page * PAGE_SIZE && hasMore) { // Также проверяем hasMore, чтобы не грузить из БД, если уже нет смысла
                 // Догружаем из БД, если в кэше меньше, но есть еще старые в БД
            } else if (hasMore) {
                 // Reads up to two pages at once, using the current cache size as the offset into
                 // the category's rows.
                 try {
                     val currentSize = currentCache.size
                     Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Дозагрузка из БД для $rssInternalUrl (offset=$currentSize, limit=${PAGE_SIZE * 2})") // Грузим с запасом
                     // Используем пагинированный метод DAO
                      // Дозагружаем, только если есть признаки наличия еще данных
                      val paginatedNews = newsDao.getNewsByCategoryPaginatedSync(rssInternalUrl, currentSize, PAGE_SIZE * 2)
                    if (paginatedNews.isNotEmpty()) {
                        Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Получено еще ${paginatedNews.size} новостей из БД для $rssInternalUrl")
                        currentCache.addAll(paginatedNews) // Добавляем в кэш
                        // Ограничиваем размер кэша, чтобы не раздувать память
                         if (currentCache.size > PAGE_SIZE * MAX_CACHED_PAGES) { // Размер кэша
                            val toRemove = currentCache.size - (PAGE_SIZE * MAX_CACHED_PAGES)
                            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Ограничение кэша, удаление $toRemove элементов")
                            // Trims from the head of the list. With PAGE_SIZE 40 and
                            // MAX_CACHED_PAGES 10 the cap is 400 items, so a cache of 430 loses
                            // its first 30 and every later index shifts down by 30.
                            currentCache.subList(0, toRemove).clear()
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
            val startIndex = (page - 1) * PAGE_SIZE
            // Page 3 with 100 cached items gives start 80 and end min(120, 100) = 100, a short
            // last page.
            val endIndex = minOf(page * PAGE_SIZE, currentCache.size)

            Timber.d("🔄 ЗАГРУЗКА НОВОСТЕЙ Flow: Возвращаем новости для страницы $page ($startIndex-$endIndex из ${currentCache.size}). hasMore=${hasMoreByCategory[rssInternalUrl]}")
            
            // Проверка на случай, если requested page вышла за пределы кэша после ограничения размера
            if (startIndex >= currentCache.size) {
                // After head trimming a high page can start past the end; with 400 cached, page 11
                // has start 400, so the last 40 items (360–400) are sent instead.
                Timber.w("⚠️ Внимание! Некорректный расчет диапазона: startIndex($startIndex) >= размер кэша(${currentCache.size})")
                // Отправляем последние доступные новости в кэше
                val safeStartIndex = if (currentCache.size > PAGE_SIZE) currentCache.size - PAGE_SIZE else 0
                val safeEndIndex = currentCache.size
                Timber.d("🔄 Корректировка диапазона: новый диапазон ($safeStartIndex-$safeEndIndex)")
                emit(Resource.Success(currentCache.subList(safeStartIndex, safeEndIndex)))
            } else {
                // subList returns a view backed by the cached list rather than a separate list.
                emit(Resource.Success(currentCache.subList(startIndex, endIndex)))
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
                 hasMoreByCategory[rssInternalUrl] = totalCount > currentCache.size
            }
             Timber.d("🔄 Обновлен флаг hasMore=${hasMoreByCategory[rssInternalUrl]} для $rssInternalUrl: ${currentCache.size}>$endIndex или больше в БД")
        }

    }.flowOn(Dispatchers.IO) // Выполняем все на IO диспетчере
     .distinctUntilChanged()
     .onEach { state -> _lastEmittedState[getRssUrl(categoryUrl)] = state } // Сохраняем последнее состояние
}
