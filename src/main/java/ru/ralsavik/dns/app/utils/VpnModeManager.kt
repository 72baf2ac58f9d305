package ru.ralsavik.dns.app.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import ru.ralsavik.dns.app.data.model.BackupServerConfig
import ru.ralsavik.dns.app.data.model.ProxyConfig
import ru.ralsavik.dns.app.data.model.SecureStrings
import ru.ralsavik.dns.app.data.model.VpnMode
import ru.ralsavik.dns.app.data.network.ProxyPacService
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.vpn.ProxyPacVpnService
import ru.ralsavik.dns.app.vpn.ProxyPacVpnServiceHolder
import timber.log.Timber

/**
 * Менеджер для управления режимами VPN подключения
 * Управляет переключением между DNS VPN и режимом запасного сервера
 */
@Singleton
class VpnModeManager @Inject constructor(
    private val context: Context,
    private val proxyPacService: ProxyPacService,
    private val sharedPreferences: SharedPreferences,
    private val settingsRepository: SettingsRepository
) {
	
	companion object {
		private const val TAG = "VpnModeManager"
		private const val PREF_VPN_MODE = "vpn_mode"
		private const val PREF_AUTO_SWITCH = "vpn_auto_switch"
		private const val PREF_BACKUP_SERVER_URL = "backup_server_url"
		private const val DEFAULT_BACKUP_SERVER_URL = "http://203.0.113.10/proxy.pac"
		// ✅ Конфигурация Backup Server берется из SecureStrings при каждом запуске
	}
    
    // Scope для асинхронных операций
    private val scope = CoroutineScope(Dispatchers.IO)
    
    // Мьютекс для предотвращения одновременных вызовов переключения режимов
    private val switchMutex = Mutex()
    
	// Состояние текущего режима
	private val _currentMode = MutableStateFlow(getCurrentModeFromPrefs())
	/**
	 * The initial value comes from the saved preferences when the singleton is created.
	 */
	val currentMode: StateFlow<VpnMode> = _currentMode.asStateFlow()
    
    // Состояние конфигурации Backup Server
    private val _proxyConfig = MutableStateFlow<ProxyConfig?>(null)
    val proxyConfig: StateFlow<ProxyConfig?> = _proxyConfig.asStateFlow()
    
    // Состояние подключения
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    // Состояние ошибки подключения
    private val _connectionError = MutableStateFlow<String?>(null)
    val connectionError: StateFlow<String?> = _connectionError.asStateFlow()
    
	/**
	 * Получает текущий режим из настроек
	 */
	private fun getCurrentModeFromPrefs(): VpnMode {
        val modeName = sharedPreferences.getString(PREF_VPN_MODE, VpnMode.DNS_ONLY.name)
        return try {
            // An unknown stored name makes valueOf throw, and the code falls back to DNS_ONLY.
            VpnMode.valueOf(modeName ?: VpnMode.DNS_ONLY.name)
        } catch (e: Exception) {
            VpnMode.DNS_ONLY
        }
    }
    
    /**
     * Проверяет, включен ли автоматический выбор режима
     */
    fun isAutoSwitchEnabled(): Boolean {
        // Defaults to true when the flag was never saved.
        return sharedPreferences.getBoolean(PREF_AUTO_SWITCH, true)
    }
    
    /**
     * Устанавливает флаг автоматического переключения режимов
     */
    fun setAutoSwitchEnabled(enabled: Boolean) {
        sharedPreferences.edit()
            .putBoolean(PREF_AUTO_SWITCH, enabled)
            .apply()
        Timber.d("$TAG: Автоматическое переключение ${if (enabled) "включено" else "отключено"}")
    }
    
    /**
     * Получает конфигурацию Backup Server из SecureStrings
     */
    fun getBackupServerConfig(): BackupServerConfig {
        // Read again on each call. The setting backup_server_url, when present, is used in place of
        // the hidden address. The returned config always has isAutoSwitchEnabled set to false.
        val pacUrl = sharedPreferences.getString(PREF_BACKUP_SERVER_URL, null) ?: SecureStrings.backupServerPacUrl()
        return BackupServerConfig(
            serverUrl = pacUrl,
            isAutoSwitchEnabled = false
        )
    }
    
    /**
     * Переключается на режим DNS VPN
     */
    suspend fun switchToDnsMode() {
        // Held for the whole switch, including the start and stop waits, so concurrent switch and
        // disable calls run one after another. It is released in finally, even when a step throws.
        switchMutex.lock()
        
        try {
            Timber.d("$TAG: Переключение на DNS")

            // Останавливаем любой активный Backup Server VPN
            stopProxyPacVpn()

            // Запускаем DNS VPN через утилиты
            val started = RalsavikVpnUtils.startVpn(context)

            if (started) {
                _currentMode.value = VpnMode.DNS_ONLY
                _isConnected.value = true
                _connectionError.value = null
                _proxyConfig.value = null
                
                // Сохраняем режим в настройках
                saveCurrentMode(VpnMode.DNS_ONLY)
                // The setting is saved only after the DNS VPN actually started.
                settingsRepository.updateDnsOverVpnEnabled(true)

                Timber.d("$TAG: ✅ DNS запущен")
            } else {
                // Не удалось запустить DNS VPN — режим остается DNS_ONLY
                _currentMode.value = VpnMode.DNS_ONLY
                _isConnected.value = false
                _connectionError.value = "Не удалось запустить DNS"
                settingsRepository.updateDnsOverVpnEnabled(false)

                Timber.e("$TAG: ❌ DNS не запустился")
            }
        } catch (e: Exception) {
            Timber.e(e, "$TAG: Ошибка переключения на DNS")
            // On an exception the mode and the stored preferences keep their previous values; only
            // the error and connection state change.
            _connectionError.value = "Ошибка: ${e.message}"
            _isConnected.value = false
        } finally {
            switchMutex.unlock()
        }
    }
    
    /**
     * Переключается на режим Backup Server VPN
     */
    suspend fun switchToProxyPacMode() {
        switchMutex.lock()
        
        try {
            Timber.d("$TAG: Переключение на запасной сервер")

            // Останавливаем DNS VPN
            RalsavikVpnUtils.stopVpn(context)
            
            // Загружаем конфигурацию
            val config = getBackupServerConfig()
            val result = proxyPacService.loadAndParsePacFile(config)
            
            if (result.isSuccess) {
                val proxyConfig = result.getOrThrow()
                // Published before the service start, and not cleared in the failure branches
                // below, so it can stay set while the mode is DISABLED.
                _proxyConfig.value = proxyConfig
				Timber.d("$TAG: ✅ Конфигурация загружена")
                
                // Запускаем Backup Server VPN
                val started = startProxyPacVpn(proxyConfig)
                
                if (started) {
                    _currentMode.value = VpnMode.PROXY_PAC
                    _isConnected.value = true
                    _connectionError.value = null
                    
                    // Сохраняем режим и настройку DNS over VPN
                    saveCurrentMode(VpnMode.PROXY_PAC)
                    // DNS over VPN is turned off while the backup server mode is active.
                    settingsRepository.updateDnsOverVpnEnabled(false)
                    
					Timber.d("$TAG: ✅ Запасной сервер запущен")
                } else {
						_connectionError.value = "Не удалось запустить запасной сервер"
                    // Both a failed PAC load and a failed start leave the mode DISABLED and save
                    // it, so the next launch starts in DISABLED.
                    _currentMode.value = VpnMode.DISABLED
                    _isConnected.value = false
                    
                    saveCurrentMode(VpnMode.DISABLED)
                    settingsRepository.updateDnsOverVpnEnabled(false)
                    
					Timber.e("$TAG: ❌ Запуск не удался")
                }
            } else {
					_connectionError.value = "Прокси не найден. Проверьте интернет."
                _currentMode.value = VpnMode.DISABLED
                _isConnected.value = false
                
                saveCurrentMode(VpnMode.DISABLED)
                settingsRepository.updateDnsOverVpnEnabled(false)
                
					Timber.e("$TAG: ❌ Не удалось загрузить PAC")
            }
        } catch (e: Exception) {
				Timber.e(e, "$TAG: Ошибка переключения на запасной сервер")
				_connectionError.value = "Ошибка: ${e.message}"
            _isConnected.value = false
        } finally {
            switchMutex.unlock()
        }
    }
    
    /**
     * Отключает все VPN соединения
     */
    suspend fun disableVpn() {
        switchMutex.lock()
        
        try {
            Timber.d("$TAG: Отключение всех соединений")
            
            // Обновляем состояние
            _currentMode.value = VpnMode.DISABLED
            _isConnected.value = false
            _connectionError.value = null
            _proxyConfig.value = null
            
            // Сохраняем настройки сразу
            saveCurrentMode(VpnMode.DISABLED)
            settingsRepository.updateDnsOverVpnEnabled(false)
            
            // Останавливаем основной DNS VPN, если он был запущен
            RalsavikVpnUtils.stopVpn(context)
            
            // Останавливаем резервный VPN (Backup Server)
            stopProxyPacVpn()
            
            Timber.d("$TAG: ✅ Все соединения отключены")
        } finally {
            switchMutex.unlock()
        }
    }
    
    /**
     * Запускает Backup Server VPN
     */
	private suspend fun startProxyPacVpn(proxyConfig: ProxyConfig): Boolean {
		return try {
			Timber.d("$TAG: Запуск запасного сервера")
            
			val intent = Intent(context, ProxyPacVpnService::class.java).apply {
				action = "ru.ralsavik.dns.app.vpn.ACTION_START_PROXY_PAC"
				putExtra("proxy_config", proxyConfig)
			}
            
            context.startForegroundService(intent)
            
			Timber.d("$TAG: Запрос на запуск отправлен")
            
            // Ждем запуска (максимум 4 секунды)
            var attempts = 0
            // Polls at most 20 times at 200 ms, so it waits up to about 4 seconds and stops as
            // soon as the service reports running. It suspends rather than blocks, so the main
            // thread stays free to start the service, while the switch mutex is held.
            while (attempts < 20 && !ProxyPacVpnServiceHolder.isRunning()) {
                delay(200)
                attempts++
            }
            
            // Checked once more after the loop, so a start that lands on the last attempt still
            // counts.
            val isRunning = ProxyPacVpnServiceHolder.isRunning()
			Timber.d("$TAG: Статус после $attempts попыток: $isRunning")
            
            isRunning
        } catch (e: Exception) {
			Timber.e(e, "$TAG: Ошибка запуска")
            false
        }
    }
    
	/**
	 * Останавливает Backup Server VPN
	 */
	private suspend fun stopProxyPacVpn() {
		try {
			// No stop intent is sent when the holder reports the service is not running.
			if (!ProxyPacVpnServiceHolder.isRunning()) {
				Timber.d("$TAG: Запасной сервер уже остановлен")
				return
			}

			Timber.d("$TAG: Остановка запасного сервера")

			val intent = Intent(context, ProxyPacVpnService::class.java).apply {
				action = "ru.ralsavik.dns.app.vpn.ACTION_STOP_PROXY_PAC"
			}

			context.startService(intent)

			// Fixed 1 second wait before checking the service state. The result is only logged;
			// callers go on even if the service is still running.
			delay(1000)

			if (ProxyPacVpnServiceHolder.isRunning()) {
				Timber.w("$TAG: Запасной сервер не остановился")
			} else {
				Timber.d("$TAG: Запасной сервер остановлен")
			}
		} catch (e: Exception) {
			Timber.e(e, "$TAG: Ошибка остановки")
        }
    }
    
    /**
     * Сохраняет текущий режим в настройки
     */
    private fun saveCurrentMode(mode: VpnMode) {
        // apply writes asynchronously, but later reads through the same preferences already see
        // the new value.
        sharedPreferences.edit()
            .putString(PREF_VPN_MODE, mode.name)
            .apply()
    }
    
}
