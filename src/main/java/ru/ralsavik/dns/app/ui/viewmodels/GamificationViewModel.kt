/*
 * Exposes the gamification repository's state to the UI as a StateFlow. It is collected eagerly
 * from the moment the view model is created and shows a default GamificationState until the
 * repository emits. The repository's event flow is passed through unchanged. logReading forwards a
 * link to the repository and suspends, so callers must invoke it from a coroutine.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ru.ralsavik.dns.app.domain.model.GamificationEvent
import ru.ralsavik.dns.app.domain.model.GamificationState
import ru.ralsavik.dns.app.domain.repository.GamificationRepository

@HiltViewModel
class GamificationViewModel @Inject constructor(
    private val gamificationRepo: GamificationRepository
) : ViewModel() {

    val state: StateFlow<GamificationState> = gamificationRepo.gamificationState()
        .stateIn(viewModelScope, SharingStarted.Eagerly, GamificationState())

    // Pass-through events for UI
    val events: Flow<GamificationEvent> = gamificationRepo.events

    suspend fun logReading(link: String) {
        gamificationRepo.logReading(link)
    }
}
