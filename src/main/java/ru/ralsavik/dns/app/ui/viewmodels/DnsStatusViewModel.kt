/*
 * Holds the DNS screen state in one StateFlow and drives it from status changes. setDnsStatus
 * records the status and any error. When the status is ACTIVE, it starts a one-second duration
 * timer and a three-second loop of simulated traffic and health values. For any other status it
 * stops both loops, and every status except CONNECTING also zeroes the counters. Both loops run in
 * viewModelScope and are cancelled again in onCleared.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class DnsStatusViewModel @Inject constructor() : ViewModel() {

    private val _uiState = MutableStateFlow(DnsStatusUiState())
    val uiState: StateFlow<DnsStatusUiState> = _uiState.asStateFlow()

    private var timerJob: Job? = null
    private var statsJob: Job? = null

    fun setDnsStatus(
        newStatus: DnsStatus,
        errorResId: Int? = null,
        errorMsg: String? = null
    ) {
        _uiState.update { state ->
            state.copy(
                status = newStatus,
                isConnecting = newStatus == DnsStatus.CONNECTING,
                errorMsg = if (errorResId != null) null else errorMsg,
                errorResId = errorResId
            )
        }

        when (newStatus) {
            DnsStatus.ACTIVE -> {
                startTimer()
                startStatsSimulation()
            }
            else -> {
                stopTimer()
                stopStatsSimulation()
                // CONNECTING keeps the counters and the duration, so going ACTIVE again continues
                // from the previous totals. INACTIVE-like states instead zero them through
                // resetStats.
                if (newStatus != DnsStatus.CONNECTING) {
                    resetStats()
                }
            }
        }
    }

    fun updateTrafficStats(bytesIncrement: Long, requestsIncrement: Int) {
        _uiState.update { state ->
            state.copy(
                bytesProcessed = state.bytesProcessed + bytesIncrement,
                requestsCount = state.requestsCount + requestsIncrement
            )
        }
    }

    fun updateHealthStatus(isHealthy: Boolean) {
        _uiState.update { state -> state.copy(isHealthy = isHealthy) }
    }

    fun clearError() {
        _uiState.update { state -> state.copy(errorMsg = null, errorResId = null) }
    }

    private fun resetStats() {
        _uiState.update { state ->
            state.copy(
                bytesProcessed = 0L,
                requestsCount = 0,
                connectionDuration = 0L,
                isHealthy = true
            )
        }
    }

    private fun startTimer() {
        // Cancelling the old job first means repeated ACTIVE calls never leave two loops running,
        // each adding its own second per tick.
        stopTimer()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000L)
                _uiState.update { state ->
                    state.copy(connectionDuration = state.connectionDuration + 1L)
                }
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun startStatsSimulation() {
        stopStatsSimulation()
        statsJob = viewModelScope.launch {
            while (true) {
                delay(3000L)
                // Each tick adds 100 to 4999 bytes and 0 to 5 requests, since the upper bounds are
                // exclusive, and reports unhealthy in about 10% of ticks.
                val bytesDelta = Random.nextLong(100, 5000)
                val requestsDelta = Random.nextInt(0, 6)
                val health = Random.nextDouble() > 0.1
                updateTrafficStats(bytesDelta, requestsDelta)
                updateHealthStatus(health)
            }
        }
    }

    private fun stopStatsSimulation() {
        statsJob?.cancel()
        statsJob = null
    }

    override fun onCleared() {
        stopTimer()
        stopStatsSimulation()
        super.onCleared()
    }
}
