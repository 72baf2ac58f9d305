/*
 * Exercises the rules behind the sections directly against repositories and a view model, with no
 * screen: favourites ordering, filtering and search, reading rewards, and note timestamps. Each
 * test instance builds a fresh in-memory Room database and closes it afterwards. Gamification
 * state lives in the app's DataStore settings, which tests overwrite through
 * TestHost.editSettings. Results are awaited by polling StateFlow values, because the view model
 * and repositories update them asynchronously.
 */
package ru.ralsavik.dns.app.content

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.room.Room
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralsavik.dns.app.TestHost
import ru.ralsavik.dns.app.TestHost.Companion.waitUntil
import ru.ralsavik.dns.app.data.api.RetrofitConfig
import ru.ralsavik.dns.app.data.db.RalsavikDatabase
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.data.network.RssParser
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.repository.GamificationRepositoryImpl
import ru.ralsavik.dns.app.data.repository.NewsRepositoryImpl
import ru.ralsavik.dns.app.data.repository.NoteRepository
import ru.ralsavik.dns.app.domain.model.GamificationEvent
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel
import ru.ralsavik.dns.app.ui.viewmodels.SortOrder

/**
 * Правила, на которых стоят разделы: сортировка/фильтр/поиск избранного, XP/уровень/серия/значки
 * за чтение, даты заметки при правке. Room — база в памяти, DataStore — настройки приложения.
 */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {

    @get:Rule
    val host = TestHost()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created per test instance, so every test starts with empty tables.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, RalsavikDatabase::class.java).build()

    @After
    fun closeDb() = db.close()

    @Test
    fun favouritesSortFilterSearchFollowRoomUpdates() {
        // Favourites here come only from rows written by insertNews and read back through the news
        // DAO.
        val repository = NewsRepositoryImpl(
            RetrofitConfig.createNewsService(), RssService(OkHttpClient(), RssParser()), db.newsDao(), app
        )
        // pubDate grows with n, so a larger n is newer. Every item is a favourite, in category "a"
        // or "b".
        fun item(n: Int, title: String, category: String, description: String = "", fullText: String = "") = NewsItem(
            link = "http://127.0.0.1/news/$n", title = title, description = description, fullText = fullText,
            pubDate = Date(n * 1000L), category = category, isFavorite = true
        )
        runBlocking {
            repository.insertNews(
                listOf(item(1, "Один", "b", description = "про DNS"), item(2, "Два", "a"), item(3, "Три", "b", fullText = "ядро Linux"))
            )
        }
        val viewModel = FavoritesViewModel(repository)
        fun titles() = viewModel.uiState.value.favorites.map { it.title }
        waitUntil("избранное не загружено") { titles().size == 3 }
        // The categories are the distinct values across all favourites.
        assertEquals(setOf("a", "b"), viewModel.uiState.value.categories)

        viewModel.setSortOrder(SortOrder.OLDEST_FIRST)
        // Oldest first sorts by pubDate ascending: n = 1, 2, 3.
        waitUntil("старые первыми: ${titles()}") { titles() == listOf("Один", "Два", "Три") }
        // по категории; внутри категории — порядок из базы (новые первыми)
        viewModel.setSortOrder(SortOrder.CATEGORY)
        // Category "a" comes first (n = 2), then "b" newest first: n = 3 before n = 1.
        waitUntil("по категории: ${titles()}") { titles() == listOf("Два", "Три", "Один") }

        // поиск идёт и по описанию, и по полному тексту, без учёта регистра
        viewModel.setSearchQuery("dns")
        // "dns" matches only item 1, through the words in its description.
        waitUntil("поиск по описанию: ${titles()}") { titles() == listOf("Один") }
        viewModel.setSearchQuery("ЯДРО")
        // The uppercase query matches item 3's full text in lowercase.
        waitUntil("поиск по тексту: ${titles()}") { titles() == listOf("Три") }
        viewModel.setSearchQuery("")

        // фильтр; счётчик остаётся по всему избранному
        viewModel.setFilterCategory("a")
        waitUntil("фильтр: ${titles()}") { titles() == listOf("Два") }
        // The count stays at 3 while the filter shows one entry.
        assertEquals(3, viewModel.uiState.value.favoriteCount)

        // новая запись из Room проходит через тот же фильтр и сортировку
        runBlocking { repository.insertNews(listOf(item(0, "Ноль", "a"), item(4, "Четыре", "b"))) }
        // Item 0 (category "a") joins the list and item 4 (category "b") is filtered out. Within
        // "a", newer comes first: item 2, then item 0.
        waitUntil("обновление из Room: ${titles()}") { titles() == listOf("Два", "Ноль") }
        // Both new rows count, so the total is 5.
        assertEquals(5, viewModel.uiState.value.favoriteCount)

        viewModel.setFilterCategory(null)
        waitUntil("фильтр снят: ${titles()}") { titles().size == 5 }
    }

    @Test
    fun readingXpLevelStreakAndBadges() {
        // These keys name the DataStore entries the repository keeps; the last read date is stored
        // as an epoch day.
        val xp = intPreferencesKey("gamification_xp")
        val streak = intPreferencesKey("gamification_streak")
        val lastRead = longPreferencesKey("gamification_last_read")
        val today = LocalDate.now()
        // clear() wipes every setting before the writes, so nothing carries over between steps. A
        // null date leaves no last-read entry at all.
        fun preset(xpValue: Int, streakValue: Int, last: LocalDate?) = TestHost.editSettings {
            it.clear()
            it[xp] = xpValue
            it[streak] = streakValue
            if (last != null) it[lastRead] = last.toEpochDay()
        }
        preset(0, 0, null)
        val repository = GamificationRepositoryImpl(db.readingLogDao(), app)
        // состояние из DataStore читается при создании: дождаться, чтобы оно не легло поверх чтений
        waitUntil("состояние не загружено") { runBlocking { repository.gamificationState().first() }.badges.isNotEmpty() }
        val events = mutableListOf<String>()
        // With the test already on the main thread, Main.immediate starts collecting at once,
        // before any reading is logged. Every event is cast to BadgeUnlocked, so any other event
        // type fails the test.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch {
            repository.events.collect { events += (it as GamificationEvent.BadgeUnlocked).badge.id }
        }
        // Logs one read, then returns the state that follows it.
        fun read(link: String) = runBlocking {
            repository.logReading(link)
            repository.gamificationState().first()
        }

        // первое чтение за день: 10 + 50; та же статья ещё раз — ничего; другая в тот же день — только 10
        read("http://127.0.0.1/1").let { assertEquals(listOf(60, 1, 1), listOf(it.totalXp, it.level, it.streakDays)) }
        // Reading the same link again adds nothing: the total stays at 60.
        assertEquals(60, read("http://127.0.0.1/1").totalXp)
        // 60 + 10 = 70, because the daily bonus was already given.
        assertEquals(70, read("http://127.0.0.1/2").totalXp)
        // Both articles were read on the same day, so the log holds one active day.
        assertEquals(1, runBlocking { db.readingLogDao().totalActiveDays() })

        // вчерашнее чтение продолжает серию; 1000 XP — уровень 4 и значки
        preset(940, 6, today.minusDays(1))
        // 940 + 10 + 50 = 1000 XP. Yesterday's streak of 6 becomes 7, and the level reaches 4.
        read("http://127.0.0.1/3").let { state ->
            assertEquals(listOf(1000, 4, 7), listOf(state.totalXp, state.level, state.streakDays))
            assertEquals(setOf("rookie", "reader", "streak7"), state.badges.filter { it.unlocked }.map { it.id }.toSet())
        }
        // Events may arrive after the state is read, so this waits for them instead of asserting
        // straight away.
        waitUntil("события значков: $events") { events.toSet() == setOf("rookie", "reader", "streak7") }

        // пропуск дня обрывает серию, бонус дня начисляется
        preset(390, 5, today.minusDays(3))
        // 390 + 10 + 50 = 450 XP gives level 3. The three-day gap restarts the streak at 1.
        read("http://127.0.0.1/4").let { assertEquals(listOf(450, 3, 1), listOf(it.totalXp, it.level, it.streakDays)) }
        // Stops the collector so it does not outlive the test.
        collector.cancel()
    }

    @Test
    fun noteEditKeepsCreatedAtAndMovesUpdatedAt() = runBlocking {
        val repository = NoteRepository(db.noteDao())
        val id = repository.createNote("Список", "хлеб")
        val created = repository.getNoteById(id)!!
        // A short pause makes the edit's updatedAt strictly later than the creation time.
        Thread.sleep(5)

        // updateNote returns 1 when it changes the one existing note.
        assertEquals(1, repository.updateNote(id, "Список покупок", "хлеб, молоко"))
        val edited = repository.getNoteById(id)!!
        assertEquals(listOf("Список покупок", "хлеб, молоко"), listOf(edited.title, edited.content))
        assertEquals(created.createdAt, edited.createdAt)
        assertTrue(edited.updatedAt.after(created.updatedAt))

        // правка несуществующей заметки ничего не пишет
        assertNull(repository.updateNote(id + 1, "x", "y"))
        // Still exactly one note, so the failed edit did not insert a row.
        assertEquals(1, db.noteDao().getAllNotes().first().size)
    }
}
