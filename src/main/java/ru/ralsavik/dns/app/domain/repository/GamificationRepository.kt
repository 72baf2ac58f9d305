/*
 * Declares a gamification contract with an event stream, an observable state flow and read
 * logging.
 */
package ru.ralsavik.dns.app.domain.repository

import kotlinx.coroutines.flow.Flow

import ru.ralsavik.dns.app.domain.model.GamificationEvent
import ru.ralsavik.dns.app.domain.model.GamificationState

interface GamificationRepository {
    val events: Flow<GamificationEvent>
    fun gamificationState(): Flow<GamificationState>
    /**
     * Suspending, so callers must run it inside a coroutine.
     */
    suspend fun logReading(link: String)
}
