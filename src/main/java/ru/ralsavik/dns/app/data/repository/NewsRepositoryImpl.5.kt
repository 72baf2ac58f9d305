package ru.ralsavik.dns.app.data.repository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val newsDao: NewsDao
) : NewsRepository {

    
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

}
