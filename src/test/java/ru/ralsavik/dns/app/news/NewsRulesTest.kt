package ru.ralsavik.dns.app.news

import androidx.lifecycle.ViewModelProvider
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.repository.NewsRepositoryImpl
import ru.ralsavik.dns.app.data.utils.Resource
import ru.ralsavik.dns.app.news.NewsSite.FeedItem
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel

/**
 * Правила, на которых стоят задачи новостей: разбор RSS, страницы догрузки, свежесть кэша
 * категории, текст статьи со страницы сайта.
 */
@RunWith(RobolectricTestRunner::class)
class NewsRulesTest {

    companion object {
        private val site = NewsSite()

        @BeforeClass @JvmStatic
        fun startSite() = site.start()

        @AfterClass @JvmStatic
        fun stopSite() = site.stop()
    }

    @get:Rule
    val host = TestHost()

    private val hour = 3_600_000L
    private val now = System.currentTimeMillis() / 1000 * 1000

    @Before
    fun resetSite() {
        site.reset()
        host.proxyTo(site.server)
    }

    /** Репозиторий из графа Hilt (через NewsViewModel активности). */
    private fun repository(): NewsRepositoryImpl {
        val activity = host.launch(MainActivity::class.java).create().get()
        return ViewModelProvider(activity)[NewsViewModel::class.java].newsRepository as NewsRepositoryImpl
    }

    private fun feed(count: Int) = (1..count).map { i ->
        FeedItem("Статья $i", site.url("/news/$i.html"), Date(now - i * hour))
    }

    /** Последний список, который отдал поток загрузки категории. */
    private fun NewsRepositoryImpl.load(url: String, force: Boolean = false): List<NewsItem> = runBlocking {
        loadNews(url, force).toList().filterIsInstance<Resource.Success<List<NewsItem>>>().last().data!!
    }

    @Test
    fun rssParsing_encodingsDatesImagesAndCategory() {
        val date = Date(now - hour)
        val items = listOf(
            FeedItem("Обновление Windows — что нового", "https://site.example/a.html", date,
                imageUrl = "https://site.example/a.jpg", category = "Windows"),
            FeedItem("Картинка в тексте", "https://site.example/b.html", date,
                "Анонс <img src=\"//site.example/b.png\"> с картинкой"),
            FeedItem("Без картинки", "https://site.example/c.html", null)
        )
        val rssService = repository().rssService
        for (encoding in listOf("UTF-8", "windows-1251")) {
            val url = site.url("/feed-$encoding.xml")
            site.serve(url, NewsSite.rss(items, encoding), "application/rss+xml")
            val parsed = runBlocking { rssService.fetchFeed(url, url) }
            assertEquals(encoding, items.map { it.title }, parsed.map { it.title })
            assertEquals(listOf(date, date, null), parsed.map { it.pubDate })
            assertEquals(listOf("https://site.example/a.jpg", "https://site.example/b.png", ""), parsed.map { it.imageUrl })
            // категория строки — адрес ленты, а не <category> статьи
            assertTrue(parsed.all { it.category == url })
            // у анонса без полного текста fullText пуст: его загрузит страница статьи
            assertTrue(parsed.all { it.fullText.isEmpty() })
            assertEquals("Анонс с картинкой", parsed[1].description)
        }

        // HTTPS-ответ с чужим сертификатом: ленту не берут и по HTTP, где её подменили
        site.serveFeed("http://feeds.other.example/rss.xml", items)
        assertTrue(runBlocking { rssService.fetchFeed("https://feeds.other.example/rss.xml") }.isEmpty())
    }

    @Test
    fun pagination_pagesFollowWithoutOverlapAndRefreshStartsOver() {
        val url = site.url("/paged.xml")
        val items = feed(90)
        site.serveFeed(url, items)
        val repository = repository()

        val first = repository.load(url)
        val pages = runBlocking { (1..3).map { repository.loadMoreNews(url) } }
        assertEquals(listOf(40, 40, 10, 0), listOf(first.size) + pages.map { it.size })
        assertEquals(items.map { it.link }, (first + pages.flatten()).map { it.link })

        // первая страница заново — догрузка снова со второй
        repository.load(url)
        assertEquals(items.subList(40, 80).map { it.link }, runBlocking { repository.loadMoreNews(url) }.map { it.link })
    }

    /**
     * Догрузка после очистки кэша от дублей и после его ограничения 400 новостями: страницы идут
     * по порядку без пропусков и повторов, отданные страницы не меняются, за концом — пустая.
     */
    @Test
    fun pagination_cacheDedupedAndTrimmedKeepsPagesInOrder() {
        val url = site.url("/archive.xml")
        site.serveFeed(url, emptyList())
        val repository = repository()
        val items = (1..445).map { i -> NewsItem(site.url("/a/$i.html"), "Статья $i", "Анонс", pubDate = Date(now - i * hour), category = url) }
        // та же статья с меткой в адресе, чуть старше: очистка оставляет первую
        val copies = listOf(10, 20, 30, 40, 50).map { i -> items[i - 1].copy(link = items[i - 1].link + "?from=rss", pubDate = Date(now - i * hour - 1000)) }
        runBlocking { repository.insertNews(items.take(385) + copies) }

        val pages = mutableListOf(repository.load(url))
        // статьи старее загруженных появились в базе после первой страницы
        runBlocking { repository.insertNews(items.drop(385)) }
        // 12 страниц и пустая; предел — на случай догрузки без конца
        do pages += runBlocking { repository.loadMoreNews(url) } while (pages.last().isNotEmpty() && pages.size < 20)

        assertEquals((1..445).toList(), pages.flatten().map { it.title.removePrefix("Статья ").toInt() })
        assertTrue(runBlocking { repository.loadNews(url, false, 13).toList() }.last().data!!.isEmpty())
    }

    @Test
    fun cacheFreshness_freshCategoryComesFromRoomUntilForcedOrEmpty() {
        val url = site.url("/fresh.xml")
        site.serveFeed(url, feed(3))
        val repository = repository()

        assertEquals(3, repository.load(url).size)
        assertEquals(1, site.requests(url))
        // в пределах времени кэша — из Room, без сети
        assertEquals(3, repository.load(url).size)
        assertEquals(1, site.requests(url))
        // принудительное обновление идёт в сеть мимо кэша RSS
        site.serveFeed(url, feed(4))
        assertEquals(4, repository.load(url, force = true).size)
        assertEquals(2, site.requests(url))

        // пустая лента не делает категорию свежей: следующий заход снова запрашивает её
        val empty = site.url("/empty.xml")
        site.serveFeed(empty, emptyList())
        assertTrue(repository.load(empty).isEmpty())
        repository.load(empty)
        assertEquals(2, site.requests(empty))
    }

    @Test
    fun detailExtraction_takesArticleTextFromPage() {
        val repository = repository()
        fun item(path: String): NewsItem = runBlocking {
            repository.insertNews(NewsItem(site.url(path), "Статья", "Анонс", category = "c"))
            repository.getNewsByLink(site.url(path)).first()!!
        }
        fun details(item: NewsItem) = runBlocking { repository.loadNewsDetails(item).getOrThrow() }

        site.serveHtml(site.url("/entry.html"), """<html><body><div class="sidebar"><p>Меню</p></div>
            <div class="news-entry"><div class="adsbygoogle"><p>Реклама</p></div>
            <p>Один</p><p><img src="${site.url("/photo.jpg")}">Два</p><p>Три</p></div></body></html>""")
        val fromEntry = details(item("/entry.html"))
        // первые два абзаца статьи, без рекламы
        assertTrue(fromEntry.fullText, fromEntry.fullText.startsWith("<p>Один</p>"))
        assertTrue(fromEntry.fullText.contains("src=\"${site.url("/photo.jpg")}\"") && fromEntry.fullText.contains("Два"))
        assertFalse(fromEntry.fullText.contains("Три") || fromEntry.fullText.contains("Реклама"))
        assertEquals(site.url("/photo.jpg"), fromEntry.imageUrl)
        val stored = runBlocking { repository.newsDao.getNewsByCategorySync("c") }.single()
        assertEquals(fromEntry.fullText, stored.fullText)
        assertTrue(stored.isRead)

        // вёрстка со статьёй без абзацев: текст, обрезанный до 400 символов
        site.serveHtml(site.url("/long.html"), "<article>${"слово ".repeat(100)}</article>")
        assertEquals(401, details(item("/long.html")).fullText.length)

        // страница без ответа: новость как была
        val missing = item("/missing.html")
        assertEquals(missing, details(missing))
        assertTrue(site.requests(site.url("/missing.html")) > 0)
    }
}
