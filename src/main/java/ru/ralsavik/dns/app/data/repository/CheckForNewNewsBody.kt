/*
 * Fetches one RSS feed on the IO dispatcher, keeps only items whose link is not yet stored or
 * whose publication time is later than the newest stored item, stamps them with the feed URL and
 * the current time, and caches them. Data goes from rssService through cleanAndDistinctNews, is
 * checked against newsDao's links and dates, and then goes to updateCachedNews. Any exception
 * while fetching or reading the database becomes Result.failure. A failure while saving is only
 * logged, and the stamped items are still returned as success.
 */
package ru.ralsavik.dns.app.data.repository

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.ralsavik.dns.app.data.db.getAllNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories

import timber.log.Timber

suspend fun NewsRepositoryImpl.checkForNewNewsBody(since: Date): Result<List<NewsItem>> = withContext(Dispatchers.IO) {
        try {
            Timber.d("Проверка новых новостей с даты: $since")
            
            // Выбираем категорию
            val categoryName = "Новое на сайте"
            // If the name has no URL, the "Windows" entry is used, then a fixed feed address.
            val categoryUrl = RssCategories.getUrl(categoryName)
                ?: RssCategories.categoriesMap["Windows"]
                ?: "https://rss-feed.example/rss.php"
            
            Timber.d("Запрос новостей для категории: $categoryUrl")
            
            // Загружаем новости из RSS
            val rssNews = rssService.fetchFeed(categoryUrl, categoryUrl)
            
            // An empty feed returns success at once, without reading or writing the database.
            if (rssNews.isEmpty()) {
                Timber.d("Из RSS не получено новостей")
                return@withContext Result.success(emptyList())
            }
            
            Timber.d("Получено ${rssNews.size} новостей из RSS")
            
            // Удаляем дубликаты
            val newNews = cleanAndDistinctNews(rssNews, "checkForNewNews RSS Success")
            
            // Проверяем, какие новости действительно новые (сравниваем по ссылке)
            val existingLinks = newsDao.getAllNewsLinksSync().toSet()
            
            // Получаем максимальную дату существующих новостей
            val allNews = newsDao.getAllNewsSync()
            // A null pubDate counts as 0, and an empty table gives 0, so any item with a positive
            // time passes the date test.
            val maxExistingPubDate = allNews.map { it.pubDate?.time ?: 0L }.maxOrNull() ?: 0L
            
            // Фильтруем: только новости, которые:
            // 1. Имеют ссылку, которой нет в БД ИЛИ
            // 2. Имеют дату публикации новее максимальной даты в БД
            val actuallyNewNews = newNews.filter { item ->
                val newsTime = item.pubDate?.time ?: 0L
                // Lookup is in a Set, so each item costs one hash check, not a scan.
                val hasNewLink = !existingLinks.contains(item.link)
                val hasNewDate = newsTime > maxExistingPubDate
                
                // With OR, a stored item is saved again when its time beats the stored maximum: if
                // the maximum is 1000, an item with an existing link and time 1500 passes.
                hasNewLink || hasNewDate
            }
            
            Timber.d("Найдено ${actuallyNewNews.size} новых новостей (по ссылке или по времени)")

            // Обновляем URL категории с timestamp
            val newsWithUrl = actuallyNewNews.map { 
                // Category becomes the feed URL, not its name. The time is read for each item, so
                // values can differ slightly.
                it.copy(category = categoryUrl, lastUpdated = System.currentTimeMillis())
            }
            
            // Сохраняем новые новости в БД
            if (newsWithUrl.isNotEmpty()) {
                try {
                    Timber.d("Сохраняем ${newsWithUrl.size} новых новостей в базу данных")
                    updateCachedNews(newsWithUrl, categoryUrl)
                } catch (e: Exception) {
                    // The error is swallowed here, so the method still returns success for these
                    // items.
                    Timber.e(e, "Ошибка при сохранении новых новостей: ${e.message}")
                }
            }
            
            Result.success(newsWithUrl)
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке новых новостей: ${e.message}")
            Result.failure(e)
        }
    }
