package ru.ralsavik.dns.app.data.repository

import java.util.Date
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import timber.log.Timber

@Singleton
class NewsRepositoryImpl @Inject constructor(
    private val newsDao: NewsDao
) : NewsRepository {

    // Время последнего обновления по категориям ("all" для пустой категории)
    private val cacheTimes = mutableMapOf<String, Long>()


// ========================================================================================
// УНИВЕРСАЛЬНОЕ ПРАВИЛО ДЕДУПЛИКАЦИИ ДЛЯ ФУНКЦИЙ ЗАГРУЗКИ НОВОСТЕЙ
// ========================================================================================

private fun normalizeUrl(url: String): String {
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
private fun cleanAndDistinctNews(news: List<NewsItem>?, context: String): List<NewsItem> {
    // 🔍 ОТЛАДКА: Размер входных данных
    val incomingSize = news?.size ?: 0
    Timber.d("🧹 cleanAndDistinctNews ($context): Входной размер = $incomingSize")

    val filtered = (news ?: emptyList())
        .filter { it.link.isNotBlank() && it.title.isNotBlank() }
        .distinctBy { normalizeUrl(it.link) }
        .sortedByDescending { it.publicationDate }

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
    return System.currentTimeMillis() - lastUpdate < 300_000
}

private fun setLastUpdateTime(category: String) {
    val key = if (category.isBlank()) "all" else category
    cacheTimes[key] = System.currentTimeMillis()
}

// Загрузка дополнительных новостей
suspend fun loadMoreNewsWithResultOld(categoryUrl: String): Result<List<NewsItem>> =
    withContext(Dispatchers.IO) {
        runCatching {
            cleanAndDistinctNews(emptyList(), "loadMoreNewsWithResultOld")
        }
    }

override suspend fun updateFavorites(favorites: List<NewsItem>) {
    withContext(Dispatchers.IO) {
        newsDao.insertNews(favorites)
    }
}

override suspend fun loadNewsDetails(newsItem: NewsItem): Result<NewsItem> =
    withContext(Dispatchers.IO) {
        runCatching { newsItem }
    }

override suspend fun checkForNewNews(since: Date): Result<List<NewsItem>> =
    withContext(Dispatchers.IO) {
        runCatching { emptyList<NewsItem>() }
    }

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
}
