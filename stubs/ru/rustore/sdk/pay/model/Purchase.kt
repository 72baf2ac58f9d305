// Stand-in for the RuStore Pay SDK purchase models (not served here).
package ru.rustore.sdk.pay.model

import java.util.Date

/**
 * Покупка пользователя, как её возвращает платёжный сервис.
 */
interface Purchase

/**
 * Покупка подписки: статус и дата, до которой она оплачена.
 */
data class SubscriptionPurchase(
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val status: SubscriptionPurchaseStatus,
    val expirationDate: Date
) : Purchase

enum class SubscriptionPurchaseStatus {
    ACTIVE,
    PAUSED
}
