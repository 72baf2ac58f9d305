package ru.ralsavik.dns.app.data.billing

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Identifier of the premium AI services subscription.
 */
const val SUBSCRIPTION_AI_SERVICES = "ai_services_premium"

/**
 * Источник событий покупок для экрана AI-сервисов. Пока покупка не дала результата, поток
 * держит PurchaseEvent.None.
 */
class BillingManager(context: Context) {

    private val _purchaseEvents = MutableStateFlow<PurchaseEvent>(PurchaseEvent.None)
    val purchaseEvents: Flow<PurchaseEvent> = _purchaseEvents.asStateFlow()

    /**
     * Событие покупки; None означает, что событий нет.
     */
    sealed class PurchaseEvent {
        object None : PurchaseEvent()
    }
}
