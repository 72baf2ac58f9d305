/*
 * Turns a flow of gamification events into snackbar messages, showing one only for unlocked badges
 * and ignoring every other event kind.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector
import ru.ralsavik.dns.app.domain.model.GamificationEvent

/**
 * Сборщик событий геймификации: показывает снекбар в [SnackbarHostState] при [GamificationEvent.BadgeUnlocked].
 */
class GamificationSnackbarCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<GamificationEvent> {
    /**
     * Because showSnackbar suspends until the snackbar is dismissed, the emitting flow waits, so
     * badges are announced one at a time.
     */
    override suspend fun emit(value: GamificationEvent) {
        when (value) {
            is GamificationEvent.BadgeUnlocked ->
                snackbarHostState.showSnackbar("Достижение: ${value.badge.title}!")
            else -> Unit
        }
    }
}
