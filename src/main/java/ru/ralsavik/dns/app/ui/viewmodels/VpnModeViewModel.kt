/*
 * Exposes the VPN mode state of VpnModeManager to the UI and serializes mode changes through one
 * loading flag. The connection flows pass straight through from the manager. Only the auto-switch
 * and loading flows are held here. switchMode and reconnect run in viewModelScope and return at
 * once while loading is true, so a request made during a switch is dropped rather than queued.
 * reconnect disables, waits a second, then reuses switchMode for the mode it saved.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.data.model.ProxyConfig
import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.utils.VpnModeManager
import timber.log.Timber

/**
 * ViewModel для управления режимом VPN и Proxy подключений.
 */
@HiltViewModel
class VpnModeViewModel @Inject constructor(
    private val vpnModeManager: VpnModeManager
) : ViewModel() {
    
    companion object {
        private const val TAG = "VpnModeViewModel"
    }
    
    // Прокси-состояния из VpnModeManager
    val currentMode: StateFlow<VpnMode> = vpnModeManager.currentMode
    val isConnected: StateFlow<Boolean> = vpnModeManager.isConnected
    val connectionError: StateFlow<String?> = vpnModeManager.connectionError
    val proxyConfig: StateFlow<ProxyConfig?> = vpnModeManager.proxyConfig
    
    // Конфигурационные состояния
    private val _isAutoSwitchEnabled = MutableStateFlow(vpnModeManager.isAutoSwitchEnabled())
    /**
     * Seeded once from the manager at construction and then updated only by setAutoSwitchEnabled
     * below.
     */
    val isAutoSwitchEnabled: StateFlow<Boolean> = _isAutoSwitchEnabled.asStateFlow()
    
    /**
     * True while a switch or reconnect runs, and checked by both before they start.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    init {
        Timber.d("$TAG: Инициализация VpnModeViewModel")
    }
    
    /**
     * Переключение на указанный режим VPN
     */
    fun switchMode(targetMode: VpnMode): Job =
        viewModelScope.launch {
            // When busy, the request is ignored and the returned Job completes without switching.
            if (_isLoading.value) return@launch

            _isLoading.value = true
            Timber.d("$TAG: Запрос на переключение режима на $targetMode")

            // Exceptions are logged and not rethrown, so callers joining the Job cannot tell
            // failure from success.
            try {
                when (targetMode) {
                    VpnMode.DNS_ONLY -> {
                        vpnModeManager.switchToDnsMode()
                    }
                    VpnMode.PROXY_PAC -> {
                        vpnModeManager.switchToProxyPacMode()
                    }
                    VpnMode.DISABLED -> {
                        vpnModeManager.disableVpn()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка переключения режима")
            } finally {
                // Runs on success, failure and cancellation alike, so the flag is never left set.
                _isLoading.value = false
            }
        }
    
    /**
     * Включение/выключение автоматического переключения
     */
    fun setAutoSwitchEnabled(enabled: Boolean) {
        Timber.d("$TAG: Установка автоматического переключения: $enabled")
        vpnModeManager.setAutoSwitchEnabled(enabled)
        // The manager is updated first, so if that call throws, the local flow keeps its old
        // value.
        _isAutoSwitchEnabled.value = enabled
    }
    
    /**
     * Отключение VPN
     */
    fun disconnect() {
        // The Job is discarded, so a disconnect made while loading is silently lost.
        switchMode(VpnMode.DISABLED)
    }
    
    /**
     * Переподключение к текущему режиму
     */
    fun reconnect() {
        viewModelScope.launch {
            if (_isLoading.value) return@launch

            _isLoading.value = true
            // Captured before disableVpn so the mode restored is the one active when reconnect was
            // called.
            val currentModeValue = currentMode.value
            Timber.d("$TAG: Запрос на переподключение режима $currentModeValue")

            try {
                vpnModeManager.disableVpn()
                // A pause of 1000 ms separates the teardown from the new connection.
                delay(1000)

                // When the mode was DISABLED, reconnect only calls disableVpn. The loading flag is
                // released for switchMode's own guard, and the switch is awaited before finally.
                if (currentModeValue != VpnMode.DISABLED) {
                    _isLoading.value = false
                    switchMode(currentModeValue).join()
                }
            } catch (e: Exception) {
                Timber.e(e, "$TAG: Ошибка переподключения")
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Ручная проверка соединения отключена, пишется только запись в лог
     */
    fun checkConnection() {
        Timber.d("$TAG: Ручная проверка соединения отключена")
    }
    
    /**
     * Мониторинг подключения не выполняется
     */
    private fun startConnectionMonitoring() {
    }
    
    override fun onCleared() {
        super.onCleared()
        // Coroutines still running in viewModelScope are cancelled by the ViewModel framework when
        // it is cleared.
        Timber.d("$TAG: ViewModel очищена")
    }
}
