/*
 * Launches MainActivity against a local NewsSite that serves RSS feeds, article pages and images,
 * with the app's traffic proxied to it. It covers the reader's flows: listing and caching,
 * category switching, refresh, paging, the article view, sharing, favourites, search and deletion.
 * A single site serves the whole class and is reset before each test, so every test registers the
 * feeds and pages it needs. Checks read the Compose semantics tree through ScreenNodes, the
 * TextViews that hold article bodies, NewsViewModel's state, and Room rows through its repository.
 */
package ru.ralsavik.dns.app.news

import android.content.Intent
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.ScreenNodes.click
import ru.ralsavik.dns.app.ScreenNodes.texts
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.repository.NewsRepositoryImpl
import ru.ralsavik.dns.app.news.NewsSite.FeedItem
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel
import ru.ralsavik.dns.app.util.DateTimeUtils

/**
 * Задачи читателя новостей от запуска MainActivity: стартовая категория «Новое на сайте» и
 * категории меню берут ленты с локального сайта [NewsSite], статьи — оттуда же.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NewsJobsTest {

    /**
     * Shared by all tests: started once before the class and stopped after it.
     */
    companion object {
        private val site = NewsSite()

        @BeforeClass @JvmStatic
        fun startSite() = site.start()

        @AfterClass @JvmStatic
        fun stopSite() = site.stop()
    }

    @get:Rule
    val host = TestHost()

    private val startCategory = "Новое на сайте"
    private val startFeedUrl = RssCategories.getUrl(startCategory)!!
    private val hour = 3_600_000L
    /**
     * Truncated to whole seconds, the precision a feed date carries, so times read back from a
     * feed equal the ones given.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000

    @Before
    fun resetSite() {
        site.reset()
        host.proxyTo(site.server)
    }

    /** [count] статей, от новой к старой; ссылки — страницы сайта. */
    private fun feed(prefix: String, count: Int) = (1..count).map { i ->
        FeedItem("$prefix $i", site.url("/news/$prefix-$i.html"), Date(now - i * hour))
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * returned so a test can tear a first launch down before a second one.
     */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        host.launch(MainActivity::class.java, intent).setup()

    private fun activityViewModel(activity: MainActivity) = ViewModelProvider(activity)[NewsViewModel::class.java]

    /**
     * The cast exposes newsDao for direct row checks.
     */
    private fun repository(activity: MainActivity) = activityViewModel(activity).newsRepository as NewsRepositoryImpl

    private fun stored(activity: MainActivity, link: String): NewsItem? =
        runBlocking { repository(activity).getNewsByLink(link).first() }

    /**
     * The news list is the first node offering ScrollToIndex, the lazy list's scroll action.
     */
    private fun newsList(activity: MainActivity): SemanticsNode =
        ScreenNodes.nodes(activity).first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }

    /**
     * Article text sits in classic TextViews as Spanned text, so it is found by walking the view
     * hierarchy depth first.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun browseCategory_startRouteAndDrawer_secondVisitFromRoom_offlineRetry() {
        // Feed order deliberately differs from date order.
        val items = listOf(
            FeedItem("Старая статья", site.url("/news/a.html"), Date(now - 2 * hour), imageUrl = site.url("/a.jpg")),
            FeedItem("Свежая статья", site.url("/news/c.html"), Date(now), "Краткое описание свежей"),
            FeedItem("Вчерашняя статья", site.url("/news/b.html"), Date(now - hour))
        )
        site.serveFeed(site.feedUrl(startCategory), items)
        val first = start()
        ScreenNodes.waitFor(first.get(), "Старая статья")
        val shown = texts(first.get())
        // The list is newest first (now, now − 1 h, now − 2 h), whatever order the feed has.
        assertEquals(listOf("Свежая статья", "Вчерашняя статья", "Старая статья"),
            shown.filter { text -> items.any { it.title == text } })
        assertTrue(shown.toString(), "Краткое описание свежей" in shown)
        // The newest item's date is shown in the app's display format.
        assertTrue(DateTimeUtils.formatToDisplayDate(Date(now)) in shown)
        val row = stored(first.get(), site.url("/news/a.html"))!!
        // The category column holds the feed URL, not the menu name.
        assertEquals(startFeedUrl, row.category)
        assertEquals(site.url("/a.jpg"), row.imageUrl)
        // The first activity is fully torn down, so the next launch starts fresh.
        first.pause().stop().destroy()

        // второй заход в пределах времени кэша — из Room, без запроса ленты
        val fetched = site.requests(site.feedUrl(startCategory))
        val second = start().get()
        ScreenNodes.waitFor(second, "Свежая статья")
        assertEquals(fetched, site.requests(site.feedUrl(startCategory)))

        // категория меню без сети и без сохранённых новостей: пустой экран с «Повторить»
        click(second, "Linux")
        // The menu category has no feed registered yet and no stored rows, so its empty state
        // shows.
        ScreenNodes.waitFor(second, "Новостей пока нет")
        // Once the feed is served, Retry loads it.
        site.serveFeed(site.feedUrl("Linux"), feed("Linux", 2))
        click(second, "Повторить")
        ScreenNodes.waitFor(second, "Linux 1")
    }

    @Test
    fun categorySwitch_whileEarlierFeedStillLoadsKeepsTheNewCategory() {
        site.serveFeed(site.feedUrl(startCategory), feed("Старая", 2))
        site.serveFeed(site.feedUrl("Linux"), feed("Linux", 2))
        // лента стартовой категории отвечает, только когда тест её отпустит
        val asked = CountDownLatch(1)
        // The start-feed reply is held until this latch opens.
        val release = CountDownLatch(1)
        // inner is the site's own dispatcher; the gate delegates to it, so replies stay real.
        val inner = site.server.dispatcher
        site.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the start feed is held. Its server thread blocks for up to 20 s, and the
                // wait's result is ignored, so the reply still goes out on timeout.
                if (site.urlOf(request) == site.feedUrl(startCategory)) {
                    asked.countDown()
                    release.await(20, TimeUnit.SECONDS)
                }
                return inner.dispatch(request)
            }

            // peek is delegated too, so the server sees the same queue state as before.
            override fun peek() = inner.peek()
        }
        try {
            val activity = start().get()
            // The switch happens only once the start-feed request is in flight.
            assertTrue(asked.await(20, TimeUnit.SECONDS))
            click(activity, "Linux")
            ScreenNodes.waitFor(activity, "Linux 1")

            // ответ прежней категории приходит после смены: список остаётся списком Linux
            release.countDown()
            // This 3-second wait has to time out; seeing an old title would mean the late reply
            // replaced the list.
            val stale = runCatching { TestHost.waitUntil("статьи прежней категории", 3000) { "Старая 1" in texts(activity) } }
            assertTrue("список Linux заменён: ${texts(activity)}", stale.isFailure && "Linux 2" in texts(activity))
        } finally {
            // Runs even on failure, so no server thread stays blocked and the shared site gets its
            // dispatcher back.
            release.countDown()
            site.server.dispatcher = inner
        }
    }

    @Test
    fun pullToRefresh_fetchesFeedAndShowsNewItems() {
        site.serveFeed(site.feedUrl(startCategory), feed("Статья", 2))
        val activity = start().get()
        ScreenNodes.waitFor(activity, "Статья 1")

        // The new item is dated one hour ahead, so it leads the refreshed list.
        site.serveFeed(site.feedUrl(startCategory),
            listOf(FeedItem("Срочная новость", site.url("/news/hot.html"), Date(now + hour))) + feed("Статья", 2))
        val list = newsList(activity).boundsInWindow
        val root = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        // All events share one downTime, so they form a single gesture. After each event the UI
        // settles and lays out again.
        fun touch(action: Int, y: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.center.x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            ScreenNodes.settle(100)
            ScreenNodes.layout(activity)
        }
        touch(MotionEvent.ACTION_DOWN, list.top + 10)
        // Twenty moves of 40 px drag 800 px down from the list's top; the release point, top +
        // 810, is the last move's position.
        for (step in 1..20) touch(MotionEvent.ACTION_MOVE, list.top + 10 + step * 40)
        touch(MotionEvent.ACTION_UP, list.top + 810)
        ScreenNodes.waitFor(activity, "Срочная новость")
    }

    @Test
    fun loadMore_atListEndAppendsNextPageWithoutDuplicates() {
        // Fifty items, more than fit on the first page.
        val items = feed("Статья", 50)
        site.serveFeed(site.feedUrl(startCategory), items)
        val activity = start().get()
        ScreenNodes.waitFor(activity, "Статья 1")
        // IndexForKey maps an item key to its position; keys are the links, and −1 means not in
        // the list.
        val indexOf = { link: String -> newsList(activity).config[SemanticsProperties.IndexForKey](link) }
        // Item 41 (index 40) is absent, so the first page holds at most 40 rows.
        assertEquals(-1, indexOf(items[40].link))

        // конец списка: догружается вторая страница
        newsList(activity).config[SemanticsActions.ScrollToIndex].action!!(39)
        // Scrolling to index 39 reaches the end of the first page. The 50th item landing at index
        // 49 shows the next page was appended in order.
        ScreenNodes.waitUntil(activity, "вторая страница") { indexOf(items[49].link) == 49 }
        // снова конец списка, после последней страницы: ничего не добавляется
        newsList(activity).config[SemanticsActions.ScrollToIndex].action!!(49)
        // loading_more is the key of the loading row; its absence means paging has stopped.
        ScreenNodes.waitUntil(activity, "догрузка закончена") { indexOf("loading_more") == -1 }
        // Every link sits at its own feed index, so no item was duplicated or skipped.
        assertEquals(items.indices.toList(), items.map { indexOf(it.link) })
    }

    @Test
    fun openNews_fromListShowsArticleFromItsPageAndMarksRead() {
        val link = site.url("/news/teaser.html")
        site.serveFeed(site.feedUrl(startCategory),
            listOf(FeedItem("Статья с анонсом", link, Date(now), imageUrl = site.url("/pic.jpg"))))
        // The page's news-entry block holds one link and one inline image; the assertions below
        // check that both become spans.
        site.serveHtml(link, """<html><body><div class="news-entry">
            <p>Первый абзац со <a href="https://example.org/src">ссылкой</a>.</p>
            <p><img src="${site.url("/inline.png")}">Второй абзац.</p></div></body></html>""")
        val activity = start().get()
        ScreenNodes.waitFor(activity, "Статья с анонсом")

        click(activity, "Статья с анонсом")
        ScreenNodes.waitUntil(activity, "текст статьи") { textViews(activity.window.decorView).any { "Первый абзац" in it.text } }
        val shown = texts(activity)
        assertTrue(shown.toString(), "Статья с анонсом" in shown)
        // The article header shows date and time to the minute, formatted with the default locale.
        assertTrue(shown.toString(), SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(now)) in shown)
        val body = textViews(activity.window.decorView).first { "Первый абзац" in it.text }
        assertTrue("Второй абзац" in body.text)
        // заголовок статьи — под верхней панелью экрана новости, а не под ней
        val nodes = ScreenNodes.nodes(activity)
        val share = nodes.first { "Поделиться" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // Of the nodes carrying the title, the lowest on screen is taken, since the title may
        // appear more than once.
        val headline = nodes.filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Статья с анонсом" } }
            .maxBy { it.boundsInWindow.top }
        assertTrue("заголовок ${headline.boundsInWindow}, панель ${share.boundsInWindow}", headline.boundsInWindow.top >= share.boundsInWindow.bottom)
        val spanned = body.text as Spanned
        // The anchor becomes exactly one URLSpan carrying its href.
        assertEquals("https://example.org/src", spanned.getSpans(0, spanned.length, URLSpan::class.java).single().url)
        // The img tag becomes at least one ImageSpan.
        assertTrue(spanned.getSpans(0, spanned.length, ImageSpan::class.java).isNotEmpty())
        // Opening the article marks its row as read, asynchronously.
        ScreenNodes.waitUntil(activity, "статья прочитана") { stored(activity, link)!!.isRead }
        // The page text is saved into the row's fullText.
        assertTrue(stored(activity, link)!!.fullText.contains("Первый абзац"))
    }

    @Test
    fun share_fromNotificationDeepLinkSendsTheLink() {
        val items = feed("Статья", 2)
        site.serveFeed(site.feedUrl(startCategory), items)
        // Only the second article's page is served, and the notification opens that one.
        site.serveHtml(items[1].link, "<article><p>Текст статьи.</p></article>")
        val first = start()
        ScreenNodes.waitFor(first.get(), "Статья 2")
        // The first launch only fills Room; it is destroyed before the deep-link launch.
        first.pause().stop().destroy()

        val fromNotification = Intent(Intent.ACTION_VIEW)
            .putExtra("open_news_detail", true)
            .putExtra("news_link", items[1].link)
        val activity = start(fromNotification).get()
        ScreenNodes.waitUntil(activity, "текст статьи") { textViews(activity.window.decorView).any { "Текст статьи" in it.text } }
        click(activity, "Поделиться")
        // Robolectric records activities started by the app; the next one is the share chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Uses the untyped getParcelableExtra overload, whose deprecation warning is suppressed.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the article's link.
        assertEquals(items[1].link, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun favourite_addAndRemoveOnCardPersistInRoom() {
        val items = feed("Статья", 2)
        site.serveFeed(site.feedUrl(startCategory), items)
        val activity = start().get()
        ScreenNodes.waitFor(activity, "Статья 1")

        // The first add button belongs to the newest card, items[0].
        click(activity, "Добавить в избранное")
        ScreenNodes.waitFor(activity, "Удалить из избранного")
        assertTrue(stored(activity, items[0].link)!!.isFavorite)
        // The other card's row stays unchanged.
        assertFalse(stored(activity, items[1].link)!!.isFavorite)

        click(activity, "Удалить из избранного")
        // Its label disappearing means no card is marked as a favourite any more.
        ScreenNodes.waitUntil(activity, "снято из избранного") { "Удалить из избранного" !in texts(activity) }
        assertFalse(stored(activity, items[0].link)!!.isFavorite)
    }

    @Test
    fun search_filtersShownListAndClearRestoresIt() {
        val titles = listOf("Выпуск Windows 12", "Обзор ноутбука", "Новый дистрибутив")
        site.serveFeed(site.feedUrl(startCategory), listOf(
            FeedItem(titles[0], site.url("/news/w.html"), Date(now)),
            FeedItem(titles[1], site.url("/news/n.html"), Date(now - hour), "Процессор и экран"),
            FeedItem(titles[2], site.url("/news/l.html"), Date(now - 2 * hour))
        ))
        val activity = start().get()
        ScreenNodes.waitFor(activity, titles[2])
        // Types the query into the first text-input node, then fires its IME action, which submits
        // the search.
        fun search(query: String) {
            val field = ScreenNodes.nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            field.config[SemanticsActions.SetText].action!!(AnnotatedString(query))
            ScreenNodes.settle(300)
            field.config[SemanticsActions.OnImeAction].action!!()
            ScreenNodes.settle(300)
        }
        fun shownTitles() = texts(activity).filter { it in titles }

        // "процессор" matches only the second item's description, which starts with a capital
        // letter, so case is ignored.
        search("процессор")
        ScreenNodes.waitUntil(activity, "поиск «процессор»") { shownTitles() == listOf(titles[1]) }
        search("квант")
        ScreenNodes.waitFor(activity, "Ничего не найдено")
        search("")
        // An empty query restores all three titles in their original newest-first order.
        ScreenNodes.waitUntil(activity, "поиск сброшен") { shownTitles() == titles }
    }

    @Test
    fun deleteAndClear_removeRowsKeepingFavouritesOnClearAll() {
        val items = feed("Статья", 3)
        site.serveFeed(site.feedUrl(startCategory), items)
        val activity = start().get()
        ScreenNodes.waitFor(activity, "Статья 3")
        val viewModel = activityViewModel(activity)
        val repository = repository(activity)
        // Rows are read straight from the DAO by feed URL, the value stored as the category.
        fun rows() = runBlocking { repository.newsDao.getNewsByCategorySync(startFeedUrl) }.map { it.link }
        ScreenNodes.waitUntil(activity, "три новости") { viewModel.newsState.value.data.orEmpty().size == 3 }

        // Deleting the newest item should leave items 2 and 3, in that order.
        viewModel.deleteNewsItem(stored(activity, items[0].link)!!)
        ScreenNodes.waitUntil(activity, "строка удалена") { rows() == items.drop(1).map { it.link } }
        // The shown list follows the rows, so the deleted item is gone from it too.
        ScreenNodes.waitUntil(activity, "список после удаления") { viewModel.newsState.value.data.orEmpty().map { it.link } == rows() }
        // сброс поиска загружает категорию заново: удалённая новость не возвращается
        viewModel.search("")
        // The reload is complete once refreshing is over.
        ScreenNodes.waitUntil(activity, "список после сброса поиска") { !viewModel.isRefreshing.value }
        assertEquals(rows(), viewModel.newsState.value.data.orEmpty().map { it.link })

        // items[1] becomes a favourite before clearing.
        runBlocking { repository.toggleFavorite(stored(activity, items[1].link)!!) }
        viewModel.clearAllNews()
        // Clear-all keeps the favourite row but empties the shown list.
        ScreenNodes.waitUntil(activity, "очистка без избранного") { rows() == listOf(items[1].link) && viewModel.newsState.value.data!!.isEmpty() }

        viewModel.clearNewsByCategory(startCategory)
        // Clearing the category by its menu name removes every remaining row, the favourite
        // included.
        ScreenNodes.waitUntil(activity, "очистка категории") { rows().isEmpty() }
    }
}
