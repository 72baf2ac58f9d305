/*
 * Tracks reading progress (XP, a daily streak, the last reading day and unlocked badges), saving
 * it in DataStore preferences and mirroring it in a state flow for observers. On construction, a
 * background coroutine loads the saved values into that state once. After that, logReading records
 * a link only the first time it is seen. It then does one DataStore edit that adds XP, moves the
 * streak, unlocks badges and refreshes the state. Both steps hold the same mutex, and newly
 * unlocked badges go out as one-shot events on the main dispatcher.
 */
package ru.ralsavik.dns.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.floor
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.ralsavik.dns.app.data.db.ReadingLogDao
import ru.ralsavik.dns.app.data.model.ReadingLog
import ru.ralsavik.dns.app.domain.model.Badge
import ru.ralsavik.dns.app.domain.model.GamificationEvent
import ru.ralsavik.dns.app.domain.model.GamificationState
import ru.ralsavik.dns.app.domain.repository.GamificationRepository

/**
 * Every link not yet in the reading log earns this; the first such read on a new calendar day also
 * earns DAILY_BONUS_XP, so that read yields 60 in total.
 */
private const val XP_PER_ARTICLE = 10
private const val DAILY_BONUS_XP = 50

@Singleton
class GamificationRepositoryImpl @Inject constructor(
    private val readingLogDao: ReadingLogDao,
    @ApplicationContext private val context: Context
) : GamificationRepository {

    private val mutex = Mutex()

    // DataStore extension из SettingsRepository
    private val dataStore: DataStore<Preferences> = context.dataStore

    // MutableStateFlow гарантирует наблюдение изменений
    private val _state = MutableStateFlow(GamificationState())

    // One‑shot events (e.g. badge unlocked)
    private val _events = MutableSharedFlow<GamificationEvent>()
    /**
     * With no replay and no buffer, emit suspends until collectors take the value, and an event
     * emitted while nobody collects is lost.
     */
    override val events: MutableSharedFlow<GamificationEvent> = _events

    companion object {
        private val XP: Preferences.Key<Int> = intPreferencesKey("gamification_xp")
        private val STREAK: Preferences.Key<Int> = intPreferencesKey("gamification_streak")
        /**
         * Holds LocalDate.toEpochDay of the last read; a missing value or 0 is read as never
         * having read, both here and in logReading.
         */
        private val LAST_READ_EPOCH: Preferences.Key<Long> = longPreferencesKey("gamification_last_read")

        // Ключ для сохранения множества полученных значков
        private val BADGES: Preferences.Key<Set<String>> = stringSetPreferencesKey("gamification_badges")
    }

    /**
     * The unlocked flag is derived only by matching these ids against the stored set, so the ids
     * must equal the strings checked in logReading.
     */
    private val predefinedBadges = listOf(
        Badge("rookie", "Новичок", "Наберите 100 XP", "emoji_events"),
        Badge("reader", "Читатель", "Наберите 1000 XP", "military_tech"),
        Badge("guru", "Гуру", "Наберите 5000 XP", "workspace_premium"),
        Badge("streak7", "7-дневная серия", "Читайте каждый день неделю", "star"),
        Badge("streak30", "30-дневная серия", "Месяц без пропусков", "star_outline")
    )

    override fun gamificationState(): Flow<GamificationState> = _state

    /**
     * _state is loaded from DataStore only here. After that, only logReading changes it; the
     * mutex keeps a reading logged meanwhile from being overwritten by this older snapshot.
     */
    init {
        // Инициализируем состояние из DataStore при запуске репозитория
        CoroutineScope(Dispatchers.IO).launch { mutex.withLock {
            val prefs = dataStore.data.first()
            val xp = prefs[XP] ?: 0
            val streak = prefs[STREAK] ?: 0
            val lastReadEpoch = prefs[LAST_READ_EPOCH] ?: 0L
            val lastReadDate = if (lastReadEpoch > 0) LocalDate.ofEpochDay(lastReadEpoch) else null
            val unlocked = prefs[BADGES] ?: emptySet()

            val badges = predefinedBadges.map { badge ->
                badge.copy(unlocked = unlocked.contains(badge.id))
            }
            _state.value = GamificationState(xp, calcLevel(xp), streak, lastReadDate, badges)
        } }
    }

    /**
     * If the link already exists, nothing is written, the state stays as it is and no event is
     * emitted.
     */
    override suspend fun logReading(link: String) = mutex.withLock {
        // 1. Сохраняем в Room, что статья прочитана.
        if (!readingLogDao.exists(link)) {
            readingLogDao.insert(ReadingLog(link))

            // 2. Обновляем XP и серию дней в DataStore поэлементно
            dataStore.edit { prefs ->
                val currentXp = prefs[XP] ?: 0
                val currentStreak = prefs[STREAK] ?: 0
                val lastEpoch = prefs[LAST_READ_EPOCH] ?: 0L
                val today = LocalDate.now()
                val lastLocal = if (lastEpoch > 0) LocalDate.ofEpochDay(lastEpoch) else null

                var newXp = currentXp + XP_PER_ARTICLE
                var newStreak = currentStreak

                // Начисляем бонус за каждый новый день
                if (lastLocal == null || !lastLocal.isEqual(today)) {
                    newXp += DAILY_BONUS_XP
                    newStreak = if (lastLocal != null && lastLocal.plusDays(1) == today) {
                        currentStreak + 1 // продолжаем серию
                    } else {
                        1 // серия сброшена — начинаем новую
                    }
                }

                prefs[XP] = newXp
                prefs[STREAK] = newStreak
                // Written even on a same-day read, so the next day's check compares against the
                // most recent reading.
                prefs[LAST_READ_EPOCH] = today.toEpochDay()

                // 3. Обрабатываем достижения (Achievements)
                val cur = prefs[BADGES] ?: emptySet()
                // Starting from the stored set means a badge, once unlocked, is never removed
                // here, even if XP or the streak later falls below its threshold.
                val newUnlocked = cur.toMutableSet()

                // Example: at 90 XP, the first read of a new day brings 150 XP, which crosses 100
                // and adds rookie.
                if (newXp >= 100 && !newUnlocked.contains("rookie")) newUnlocked.add("rookie")
                if (newXp >= 1000 && !newUnlocked.contains("reader")) newUnlocked.add("reader")
                if (newXp >= 5000 && !newUnlocked.contains("guru")) newUnlocked.add("guru")
                if (newStreak >= 7 && !newUnlocked.contains("streak7")) newUnlocked.add("streak7")
                if (newStreak >= 30 && !newUnlocked.contains("streak30")) newUnlocked.add("streak30")

                // Only additions are possible, so a difference means at least one new badge, and
                // only then is the set rewritten.
                if (newUnlocked != cur) {
                    prefs[BADGES] = newUnlocked
                }

                // 4. Обновляем внутренний стейт (нужно для UI)
                val updatedBadges = predefinedBadges.map { it.copy(unlocked = newUnlocked.contains(it.id)) }

                // The state is built from the values computed in this edit rather than re-read
                // from DataStore, so observers see them right away.
                _state.update {
                    it.copy(
                        totalXp = newXp,
                        level = calcLevel(newXp),
                        streakDays = newStreak,
                        lastReadDate = today,
                        badges = updatedBadges
                    )
                }

                // 5. Эмитим событие о получении нового значка (для уведомлений UI)
                val justUnlocked = newUnlocked - cur
                // The set difference holds only ids added by this call, so a badge that was
                // already stored is never announced again.
                if (justUnlocked.isNotEmpty()) {
                    justUnlocked.forEach { id ->
                        predefinedBadges.find { it.id == id }?.let { badge ->
                            // Эмитим в Main
                            CoroutineScope(Dispatchers.Main).launch {
                                _events.emit(GamificationEvent.BadgeUnlocked(badge))
                            }
                        }
                    }
                }
            }
        }
    }

    // простая формула уровня: floor(sqrt(xp/100)) + 1
    private fun calcLevel(xp: Int): Int = floor(sqrt(xp / 100.0)).toInt() + 1
}
