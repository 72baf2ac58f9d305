// Stand-in for the RuStore Pay SDK purchase request and result models (not served here).
package ru.rustore.sdk.pay.model

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity,
    val orderId: OrderId?,
    val developerPayload: DeveloperPayload?
)

enum class PreferredPurchaseType {
    ONE_STEP
}

/**
 * Итог проведённой оплаты.
 */
data class ProductPurchaseResult(val purchaseId: PurchaseId)

/**
 * Продукт из каталога RuStore.
 */
class Product

/**
 * Можно ли сейчас проводить платежи.
 */
sealed class PurchaseAvailabilityResult {
    object Available : PurchaseAvailabilityResult()

    data class Unavailable(val cause: Throwable) : PurchaseAvailabilityResult()
}
