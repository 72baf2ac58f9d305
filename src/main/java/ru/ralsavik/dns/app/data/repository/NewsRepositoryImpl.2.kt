package ru.ralsavik.dns.app.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val rssService: RssService,
    private val newsDao: NewsDao
) : NewsRepository {

    companion object {
        private const val NEWS_PER_PAGE = 40
    }

    // Мапы для хранения состояния пагинации по категориям
    private val currentPageByCategory = ConcurrentHashMap<String, Int>()
    private val hasMoreByCategory = ConcurrentHashMap<String, Boolean>()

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
                    is Resource.Success -> nextPageNews.data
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
}
