package ru.ralsavik.dns.app.data.repository

import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import ru.ralsavik.dns.app.data.db.getNewsByLinkSync
import ru.ralsavik.dns.app.data.db.updateNewsSync
import ru.ralsavik.dns.app.data.model.NewsItem
import timber.log.Timber

/**
 * Загружает и парсит полные данные для одной новости, если их нет.
 * Использует Jsoup для парсинга HTML.
 */
suspend fun NewsRepositoryImpl.loadNewsDetails(newsItem: NewsItem): Result<NewsItem> {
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

        // Blocking call; it runs on the caller's dispatcher.
        val response = okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            Timber.e("🔴 Ошибка загрузки HTML: ${response.code}")
            return Result.success(newsItem)
        }

        val html = response.body?.string()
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
            updatedAt = System.currentTimeMillis()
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
