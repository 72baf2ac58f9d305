/*
 * Drives MainActivity end to end at a fixed phone-sized screen. Each section is reached by
 * clicking its visible text, and results are read back from the Compose semantics tree through
 * ScreenNodes. A per-test MockWebServer answers only the comments endpoint, with whatever
 * commentsResponse holds at the time; every other path gets 404. Besides what is shown on screen,
 * tests check what was stored by reaching the activity's ViewModels and their repositories.
 */
package ru.ralsavik.dns.app.content

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.ralsavik.dns.app.BuildConfig
import ru.ralsavik.dns.app.MainActivity
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ScreenNodes
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RetrofitClient
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel
import ru.ralsavik.dns.app.ui.viewmodels.NoteViewModel
import ru.ralsavik.dns.app.ui.viewmodels.NotesState

/**
 * Разделы из бокового меню и нижней панели, открытые с запуска приложения:
 * избранное, заметки, комментарии, достижения, «О приложении».
 * Всё, что приложение запрашивает в сети, отвечает локальный сервер; запросы к внешним адресам
 * идут через него как через прокси (системный ProxySelector) и получают 404.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ContentJobsTest {

    /**
     * The rule supplies activity launching, the proxy hook and the settings helpers used below,
     * around every test.
     */
    @get:Rule
    val host = TestHost()

    /**
     * JUnit creates a new test-class instance per test, so each test gets and shuts down its own
     * server.
     */
    private val server = MockWebServer()

    /** Ответ API комментариев на следующий запрос. */
    @Volatile
    private var commentsResponse = MockResponse().setResponseCode(500)

    @Before
    fun startServer() {
        // dispatch runs on the server's thread and reads commentsResponse on every request, so a
        // test can swap the reply between requests. Until it does, the comments API answers 500.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath == "/api/comments") commentsResponse
                else MockResponse().setResponseCode(404)
        }
        // The server is started before the proxy and the Retrofit base URL are pointed at it.
        server.start()
        host.proxyTo(server)
        // With the base ending in /api/, the app's comments request resolves to /api/comments, the
        // only path the dispatcher answers with commentsResponse.
        RetrofitClient.baseUrl = server.url("/api/").toString()
    }

    /**
     * Runs after every test, so no server outlives its test instance.
     */
    @After
    fun stopServer() = server.shutdown()

    /** Кнопки-иконки без подписи (верхняя панель избранного): поиск, сортировка, фильтр, очистка. */
    private fun clickIcon(activity: Activity, index: Int) {
        // Icons are clickable leaf nodes that carry neither text nor a content description, sorted
        // by their left edge. Index 0 is therefore the leftmost such button.
        val icons = ScreenNodes.visibleNodes(activity).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && node.children.isEmpty() &&
                node.config.getOrNull(SemanticsProperties.Text) == null &&
                node.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }.sortedBy { it.boundsInWindow.left }
        // action!! fails the test if the node has OnClick without an action. The settle afterwards
        // lets the UI react before the caller reads the screen.
        icons[index].config[SemanticsActions.OnClick].action!!.invoke()
        ScreenNodes.settle(500)
    }

    @Test
    fun favouritesListSearchSortFilterRemoveClearAndOpen() {
        val activity = host.startMainActivity()
        val repository = ViewModelProvider(activity)[NewsViewModel::class.java].newsRepository
        val microsoft = RssCategories.getUrl("Microsoft")!!
        val linux = RssCategories.getUrl("Linux")!!
        // Each link is a distinct server path, and pubDate grows by one minute per n, so a larger
        // n is newer. Only item 4 is not a favourite.
        fun item(n: Int, title: String, category: String, favorite: Boolean = true) = NewsItem(
            link = server.url("/news/$n").toString(), title = title, description = "",
            fullText = "<p>Текст: $title</p>", pubDate = Date(1_700_000_000_000L + n * 60_000L),
            category = category, isFavorite = favorite
        )
        runBlocking {
            repository.insertNews(
                listOf(
                    item(1, "Бета DNS", microsoft), item(2, "Альфа", linux), item(3, "Гамма DNS", linux),
                    item(4, "Не в избранном", microsoft, favorite = false)
                )
            )
        }
        // titles() keeps screen order, so comparing it with a list checks the order as well as the
        // content.
        val all = setOf("Альфа", "Бета DNS", "Гамма DNS", "Не в избранном")
        fun titles() = ScreenNodes.texts(activity).filter { it in all }

        ScreenNodes.click(activity, "Избранное")
        // The count is 3, not 4, because item 4 is stored but not a favourite.
        ScreenNodes.waitFor(activity, "Избранное (3)")
        // The default order is newest first: n = 3, 2, 1.
        assertEquals(listOf("Гамма DNS", "Альфа", "Бета DNS"), titles())

        clickIcon(activity, 0)
        // The lowercase query matches the two titles containing DNS in capitals, so the search
        // ignores case. Newest-first order is kept: n = 3, then 1.
        ScreenNodes.setText(activity, "Поиск...", "dns")
        assertEquals(listOf("Гамма DNS", "Бета DNS"), titles())
        // The field is found by its current text "dns" and emptied. Closing search with the same
        // icon restores all three entries before sorting is tried.
        ScreenNodes.setText(activity, "dns", "")
        clickIcon(activity, 0)

        clickIcon(activity, 1)
        ScreenNodes.click(activity, "По алфавиту")
        // Alphabetical order is n = 2, 1, 3.
        ScreenNodes.waitUntil(activity, "не по алфавиту") { titles() == listOf("Альфа", "Бета DNS", "Гамма DNS") }

        // A category chip leaves only items 2 and 3, still alphabetical. Clicking it a second time
        // removes the filter.
        ScreenNodes.click(activity, "Linux")
        ScreenNodes.waitUntil(activity, "не отфильтровано") { titles() == listOf("Альфа", "Гамма DNS") }
        ScreenNodes.click(activity, "Linux")
        ScreenNodes.waitUntil(activity, "фильтр не снят") { titles().size == 3 }

        // убрать одну: снимается флаг, строка новости остаётся
        ScreenNodes.click(activity, "Удалить из избранного")
        // The assertions below show that the entry removed is item 2, the first row in
        // alphabetical order.
        ScreenNodes.waitFor(activity, "Избранное (2)")
        assertEquals(listOf("Бета DNS", "Гамма DNS"), titles())
        // item(2, "", "") only rebuilds item 2's link; the lookup finds the row by link, and
        // first()!! requires that row to still exist.
        assertFalse(runBlocking { repository.getNewsByLink(item(2, "", "").link).first()!!.isFavorite })

        ScreenNodes.click(activity, "Бета DNS")
        // The details screen counts as open once the title is still visible but the favourites
        // header is gone.
        ScreenNodes.waitUntil(activity, "подробности не открылись") {
            ScreenNodes.texts(activity).let { "Бета DNS" in it && "Избранное (2)" !in it }
        }
        // Back returns to the favourites list with its count unchanged.
        activity.onBackPressedDispatcher.onBackPressed()
        ScreenNodes.waitFor(activity, "Избранное (2)")

        // Index 3 is the rightmost unlabelled icon. Its confirmation dialog is accepted with the
        // delete button.
        clickIcon(activity, 3)
        ScreenNodes.click(activity, "Удалить")
        ScreenNodes.waitFor(activity, "В избранном пока ничего нет")
        // Clearing only unsets the flag: item 3's row is still found, with isFavorite false.
        assertFalse(runBlocking { repository.getNewsByLink(item(3, "", "").link).first()!!.isFavorite })
    }

    @Test
    fun notesCreateEditDeleteInRoom() {
        // The notes section starts empty, which shows the notes table begins with no rows.
        val activity = host.startMainActivity()
        ScreenNodes.click(activity, "Заметки")
        ScreenNodes.waitFor(activity, "Заметок пока нет")
        // новый экземпляр ViewModel читает таблицу notes заново
        fun stored() = ViewModelProvider(activity)[NoteViewModel::class.java].notesState.value

        ScreenNodes.click(activity, "Добавить заметку")
        ScreenNodes.waitFor(activity, "Новая заметка")
        ScreenNodes.setText(activity, "Заголовок", "Покупки")
        ScreenNodes.setText(activity, "Текст заметки", "Роутер")
        ScreenNodes.click(activity, "Сохранить")
        ScreenNodes.waitFor(activity, "Покупки")
        // single() demands exactly one stored note, so this also rules out the save creating
        // duplicates.
        ScreenNodes.waitUntil(activity, "не сохранилась") { (stored() as? NotesState.Success)?.notes?.single()?.title == "Покупки" }

        ScreenNodes.click(activity, "Покупки")
        ScreenNodes.waitFor(activity, "Редактирование заметки")
        assertTrue("Роутер" in ScreenNodes.texts(activity))
        // The title field is now found by its current text, the saved title, instead of its
        // placeholder.
        ScreenNodes.setText(activity, "Покупки", "Покупки на неделю")
        ScreenNodes.click(activity, "Сохранить")
        ScreenNodes.waitFor(activity, "Покупки на неделю")
        ScreenNodes.waitUntil(activity, "правка не сохранилась") {
            (stored() as? NotesState.Success)?.notes?.single()?.title == "Покупки на неделю"
        }

        ScreenNodes.click(activity, "Удалить")
        ScreenNodes.waitFor(activity, "Заметок пока нет")
        // Deleting the last note gives the Empty state, not a Success holding an empty list.
        ScreenNodes.waitUntil(activity, "не удалилась") { stored() == NotesState.Empty }
    }

    @Test
    fun commentsFromApiWithErrorAndEmptyStates() {
        val activity = host.startMainActivity()
        ScreenNodes.click(activity, "Комментарии")
        // The reply still defaults to 500, so the first load ends in the error state.
        ScreenNodes.waitFor(activity, "Ошибка загрузки")

        // An empty JSON array, after a retry, gives the empty state instead of an error.
        commentsResponse = MockResponse().setBody("[]")
        ScreenNodes.click(activity, "Повторить")
        ScreenNodes.waitFor(activity, "Комментариев пока нет")

        commentsResponse = MockResponse().setBody(
            """[{"id": 7, "created_at": 1700000000, "body_html": "<p>Спасибо за <b>статью</b></p>",
               "page": {"id": 1, "url": "https://example.org/a"}, "user": {"name": "Иван", "id": 3}}]"""
        )
        // Leaving for About and coming back reopens Comments, which makes a new request and picks
        // up the new body.
        ScreenNodes.click(activity, "О приложении")
        ScreenNodes.click(activity, "Комментарии")
        ScreenNodes.waitFor(activity, "Иван")
        // created_at is in seconds. The expected text is the same instant in milliseconds
        // (1700000000 × 1000), formatted in the ru locale as day, month, year, hours and minutes.
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(1_700_000_000_000L))
        val texts = ScreenNodes.texts(activity)
        // body_html must appear as plain text, with its paragraph and bold tags gone.
        assertTrue(texts.toString(), "Спасибо за статью" in texts && date in texts)
    }

    @Test
    fun readingNewsAddsXpShownInAchievementsWithBadgeSnackbar() {
        // The shared-preference entries below go into this application's default preferences.
        val app = RuntimeEnvironment.getApplication()
        // 40 XP и ни одного чтения: первое за день прочтение (+10, +50) даёт 100 XP и значок «Новичок»
        TestHost.editSettings { it.clear(); it[intPreferencesKey("gamification_xp")] = 40 }
        // The link is a server path, so loading the article's page gets the dispatcher's 404.
        val link = server.url("/news/42").toString()
        // новость из уведомления: ссылка и заголовок в настройках, диплинк в интенте
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("latest_news_link", link)
            .putString("latest_news_title", "Новая версия Android")
            .putLong("latest_news_timestamp", System.currentTimeMillis())
            .commit()
        // The intent asks for the news detail of the same link stored as the latest news, so the
        // activity opens that article straight away.
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("open_news_detail", true)
            .putExtra("news_link", link)
        val activity = host.startMainActivity(intent)
        ScreenNodes.waitFor(activity, "Новая версия Android")
        // Opening the article counts as a read: 40 + 10 + 50 = 100 XP, which unlocks the first
        // badge and shows its snackbar.
        ScreenNodes.waitFor(activity, "Достижение: Новичок!")
        ScreenNodes.waitFor(activity, "100 XP")

        ScreenNodes.click(activity, "Достижения")
        ScreenNodes.waitFor(activity, "Описание уровней")
        val texts = ScreenNodes.texts(activity)
        // At 100 XP the screen shows level 2, the badge name and the next target of 1000 XP.
        assertTrue(texts.toString(), listOf("2", "100 XP", "Новичок", "Наберите 1000 XP").all { it in texts })
        ScreenNodes.click(activity, "Описание уровней")
        val sheet = ScreenNodes.texts(activity)
        // The level sheet lists level 2 by name with its 100 XP requirement.
        assertTrue(sheet.toString(), "2. Любопытный" in sheet && "Нужно XP: 100" in sheet)
    }

    @Test
    fun aboutShowsVersionAndDescription() {
        // The expected version comes from BuildConfig and the description from the string
        // resource, so both checks follow those values.
        val activity = host.startMainActivity()
        ScreenNodes.click(activity, "О приложении")
        ScreenNodes.waitFor(activity, "Версия ${BuildConfig.VERSION_NAME}")
        assertTrue(activity.getString(R.string.about_app_desc) in ScreenNodes.texts(activity))
    }
}
