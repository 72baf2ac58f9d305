package ru.ralsavik.dns.app.ui.viewmodels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

import ru.ralsavik.dns.app.data.billing.BillingManager
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.utils.RalsavikVpnUtils

import timber.log.Timber

@HiltViewModel
class AiServicesViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val billingManager: BillingManager,
    private val ruStoreBillingManager: RuStoreBillingManager
) : ViewModel() {

    // Состояние UI
    private val _uiState = MutableStateFlow(AiServicesUiState())
    val uiState: StateFlow<AiServicesUiState> = _uiState.asStateFlow()

    // Состояние для интента запроса разрешений VPN
    private val _vpnPermissionIntent = MutableStateFlow<Intent?>(null)
    val vpnPermissionIntent: StateFlow<Intent?> = _vpnPermissionIntent.asStateFlow()
    
    // Отдельное StateFlow для наблюдения за статусом Premium
    private val _isPremiumActive = MutableStateFlow(false)
    /**
     * Separate from uiState.premiumActive and never derived from it. In this class it is written
     * only by checkPremiumSubscription, once at start, so the two flags can disagree after a
     * purchase or refresh.
     */
    val isPremiumActive: StateFlow<Boolean> = _isPremiumActive.asStateFlow()

    init {
        // Загрузка начальных данных
        loadInitialState()
        
        // Подписка на изменения статуса подписки
        observePremiumStatus()
        
        // Подписка на события от BillingManager
        observePurchaseEvents()
        
        // Запускаем периодическую проверку статуса VPN
        startVpnStatusChecker()
        
        // Проверяем статус подписки при старте
        viewModelScope.launch {
            // checkPremiumSubscription does not suspend. The launch only defers it until the other
            // init coroutines have been started.
            checkPremiumSubscription()
        }
    }
    
    /**
     * Загрузка начального состояния
     */
    private fun loadInitialState() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            
            try {
                // Получение настройки DNS через VPN
                val dnsEnabled = withContext(Dispatchers.IO) {
                    settingsRepository.getDnsOverVpnEnabledSuspend()
                }
                
                // Обновляем UI сразу после получения основных данных
                _uiState.update { 
                    it.copy(
                        dnsOverVpnEnabled = dnsEnabled,
                        isChecking = false,
                        isLoading = false
                    )
                }
                
                // Premium статус обновляется через отдельный Flow
            } catch (e: Exception) {
                Timber.e(e, "Ошибка загрузки начального состояния")
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        errorMessage = "Не удалось загрузить настройки: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Подписка на изменения статуса подписки
     */
    private fun observePremiumStatus() {
        viewModelScope.launch {
            // Подписка на Flow покупок
            ruStoreBillingManager.purchases.collectLatest {
                val hasPremiumSubscription = ruStoreBillingManager.hasPremiumSubscription()
                Timber.d("Статус премиум-подписки обновлен: $hasPremiumSubscription")
                
                _uiState.update { 
                    it.copy(
                        premiumActive = hasPremiumSubscription
                    ) 
                }
            }
        }
    }
    
    /**
     * Подписка на события от BillingManager
     */
    private fun observePurchaseEvents() {
        viewModelScope.launch {
            // Подписка на события покупок
            billingManager.purchaseEvents.collectLatest { event ->
                // Обрабатываем события только если они не None
                if (event != BillingManager.PurchaseEvent.None) {
                    _uiState.update { 
                        it.copy(
                            showPremiumDialog = false,
                            purchaseEvent = event
                        ) 
                    }
                }
            }
        }
    }

    /**
     * Переключение статуса службы обработки DNS-запросов через VPN
     */
    fun toggleDnsOverVpn() {
        viewModelScope.launch {
            // Проверяем наличие активной Premium подписки перед включением
            if (!_uiState.value.dnsOverVpnEnabled) {
                // Проверяем статус подписки напрямую из RuStoreBillingManager
                val hasPremiumSubscription = ruStoreBillingManager.hasPremiumSubscription()
                
                if (!hasPremiumSubscription) {
                    // Если подписки нет, показываем диалог и не переключаем VPN
                    Timber.w("Попытка включить VPN без активной подписки")
                    _uiState.update { it.copy(showPremiumDialog = true) }
                    return@launch
                }
            }
            
            // This only flips and stores the setting. Starting or stopping the VPN is left to
            // initiateVpnConnection and stopVpnConnection.
            val newValue = !_uiState.value.dnsOverVpnEnabled
            settingsRepository.updateDnsOverVpnEnabled(newValue)
            _uiState.update { it.copy(dnsOverVpnEnabled = newValue) }
        }
    }

    /**
     * Установка интента для запроса разрешений VPN
     */
    fun setVpnPermissionIntent(intent: Intent?) {
        _vpnPermissionIntent.value = intent
    }

    /**
     * Обработка результата запроса разрешений VPN
     */
    fun onVpnPermissionResult(resultCode: Int) {
        viewModelScope.launch {
            // Only RESULT_OK counts as granted. A cancel or any other code stores false.
            val permissionGranted = resultCode == Activity.RESULT_OK
            
            if (permissionGranted) {
                // Если разрешение получено, обновляем настройки
                settingsRepository.updateDnsOverVpnEnabled(true)
                // Обновляем UI
                _uiState.update { it.copy(dnsOverVpnEnabled = true) }
            } else {
                // Если разрешение не получено, сбрасываем настройки
                settingsRepository.updateDnsOverVpnEnabled(false)
                // Обновляем UI
                _uiState.update { it.copy(dnsOverVpnEnabled = false) }
            }
            
            // Очищаем интент разрешения
            _vpnPermissionIntent.value = null
        }
    }

    /**
     * Обновление статуса Premium подписки через RuStore API
     */
    fun refreshPremiumStatus(forceApi: Boolean = false) {
        viewModelScope.launch {
            try {
                // forceApi is passed through unchanged. On failure the error is only logged and
                // premiumActive keeps its previous value.
                val isPremium = ruStoreBillingManager.refreshPremiumStatus(forceApi)
                _uiState.update { it.copy(premiumActive = isPremium) }
            } catch (e: Exception) {
                Timber.e(e, "Ошибка refreshPremiumStatus в ViewModel: ${e.message}")
            }
        }
    }
    
    /**
     * Обновление состояния VPN и настроек
     */
    fun updateVpnState(isEnabled: Boolean) {
        viewModelScope.launch {
            // Unlike the status checker, this writes both the stored setting and the UI. It runs
            // in its own coroutine, so callers do not wait for the write.
            settingsRepository.updateDnsOverVpnEnabled(isEnabled)
            _uiState.update { it.copy(dnsOverVpnEnabled = isEnabled) }
        }
    }
    
    /**
     * Проверка и запуск VPN
     */
    fun initiateVpnConnection(context: Context) {
        // Timing on the start path: 100 ms, 100 ms, start, a 1000 ms wait, then one retry with
        // 1500 ms. A run that fails both tries gives up after about 2.7 s.
        viewModelScope.launch {
            // Задержка перед запросом
            delay(100)
            
            if (context is Activity) {
                val vpnIntent = RalsavikVpnUtils.prepareVpn(context)
                
                // A non-null intent means the user must still grant VPN permission. The result
                // comes back through onVpnPermissionResult.
                if (vpnIntent != null) {
                    // Требуется запрос разрешения - устанавливаем интент
                    setVpnPermissionIntent(vpnIntent)
                } else {
                    // Небольшая задержка перед запуском VPN
                    delay(100)
                    
                    // Разрешение уже получено, запускаем VPN
                    RalsavikVpnUtils.startVpn(context)
                    
                    // Ожидание запуска VPN-сервиса
                    delay(1000)
                    
                    // Проверяем, запустился ли VPN
                    if (!RalsavikVpnUtils.isVpnRunning()) {
                        // Делаем вторую попытку запуска
                        Timber.d("Первая попытка запуска VPN не удалась, делаем вторую попытку")
                        RalsavikVpnUtils.startVpn(context)
                        delay(1500) // Еще больше времени для второй попытки
                        
                        if (!RalsavikVpnUtils.isVpnRunning()) {
                            // Если VPN все равно не запустился, возвращаем переключатель в исходное состояние
                            updateVpnState(false)
                            Toast.makeText(context, "Не удалось запустить VPN, попробуйте еще раз", Toast.LENGTH_SHORT).show()
                        } else {
                            // VPN успешно запущен со второй попытки
                            updateVpnState(true)
                            Timber.d("VPN успешно запущен со второй попытки")
                        }
                    } else {
                        // Успешно запущен с первой попытки
                        updateVpnState(true)
                        Timber.d("VPN успешно запущен с первой попытки")
                    }
                }
            } else {
                // Если контекст не Activity, показываем сообщение
                Toast.makeText(context, "Не удается запросить разрешения VPN", Toast.LENGTH_SHORT).show()
                updateVpnState(false)
            }
        }
    }
    
    /**
     * Остановка VPN-подключения
     */
    fun stopVpnConnection(context: Context) {
        viewModelScope.launch {
            // Небольшая задержка перед остановкой
            delay(100)
            
            // Запускаем остановку VPN
            RalsavikVpnUtils.stopVpn(context)
            
            // Небольшая пауза для обработки остановки
            delay(1000)
            
            // Проверяем результат - если все еще запущен, возвращаем UI в правильное состояние
            if (RalsavikVpnUtils.isVpnRunning()) {
                // Возвращаем переключатель в активное состояние, если остановка не удалась
                updateVpnState(true)
                Toast.makeText(context, "Не удалось остановить VPN, попробуйте еще раз", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Периодическая проверка статуса VPN и синхронизация с UI
     * ВАЖНО: обновляем только UI, не трогаем настройки
     */
    private fun startVpnStatusChecker() {
        viewModelScope.launch(Dispatchers.Default) {
            // Polls every 2 s on Dispatchers.Default until viewModelScope is cancelled. Only the
            // UI flag follows the real VPN state, and the stored setting keeps the user's choice.
            // A failed check is logged and the loop goes on, so the UI can lag the real state by
            // up to 2 s.
            while (isActive) {
                try {
                    val isVpnRunning = RalsavikVpnUtils.isVpnRunning()
                    val isUiStateVpnEnabled = _uiState.value.dnsOverVpnEnabled
                    
                    // Если обнаружено несоответствие между UI и реальным статусом
                    if (isVpnRunning != isUiStateVpnEnabled) {
                        Timber.d("Синхронизация состояния VPN (только UI): UI=$isUiStateVpnEnabled, реальное=$isVpnRunning")
                        
                        // Только обновляем UI, без изменения настроек
                        _uiState.update { it.copy(dnsOverVpnEnabled = isVpnRunning) }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Ошибка при проверке состояния VPN")
                }
                
                // Проверяем каждые 2 секунды
                delay(2000)
            }
        }
    }

    /**
     * Покупка Premium подписки
     */
    fun purchasePremium(activity: Activity) {
        Timber.d("[AiServicesViewModel] purchasePremium вызвана для продукта monthly-dns-20-25")
        // The product id is fixed. These callbacks run outside any coroutine, and _uiState.update
        // is safe to call from them. Success sets premiumActive without asking the store again.
        // Failure only sets errorMessage and leaves the dialog open.
        ruStoreBillingManager.purchaseProduct(
            productId = "monthly-dns-20-25",
            onSuccess = {
                Timber.i("[AiServicesViewModel] Покупка подписки успешна")
                _uiState.update { it.copy(premiumActive = true, showPremiumDialog = false) }
            },
            onFailure = { e ->
                Timber.e(e, "[AiServicesViewModel] Ошибка при покупке подписки: ${e.message}")
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        )
    }
    
    /**
     * Закрытие диалога Premium
     */
    fun hidePremiumDialog() {
        _uiState.update { it.copy(showPremiumDialog = false) }
    }
    
    /**
     * Показать диалог Premium
     */
    fun showPremiumDialog() {
        _uiState.update { it.copy(showPremiumDialog = true) }
    }
    
    /**
     * Сбросить событие покупки после обработки
     */
    fun clearPurchaseEvent() {
        _uiState.update { it.copy(purchaseEvent = BillingManager.PurchaseEvent.None) }
    }

    /**
     * Проверка наличия активной Premium подписки
     */
    private fun checkPremiumSubscription() {
        try {
            // Any exception is treated as no subscription, so isPremiumActive falls back to false.
            val hasPremiumSubscription = ruStoreBillingManager.hasPremiumSubscription()
            _isPremiumActive.value = hasPremiumSubscription
            Timber.d("Статус Premium подписки в AiServicesViewModel: $hasPremiumSubscription")
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при проверке статуса Premium подписки: ${e.message}")
            _isPremiumActive.value = false
        }
    }
}
