// Stand-in for the RuStore Pay SDK purchase interactor (not served here).
package ru.rustore.sdk.pay

import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult

/**
 * Платежи: сервис отвечает, покупки берутся из PurchaseStore, а оплата не проводится.
 */
class PurchaseInteractor internal constructor() {

    val purchaseAvailability: Task<PurchaseAvailabilityResult>
        get() = Task { PurchaseAvailabilityResult.Available }

    fun getPurchases(): Task<List<Purchase>> = Task { PurchaseStore.all() }

    /**
     * Платёжной формы здесь нет, поэтому покупка всегда завершается ошибкой и в
     * PurchaseStore ничего не добавляет.
     */
    fun purchase(
        params: ProductPurchaseParams,
        preferredPurchaseType: PreferredPurchaseType
    ): Task<ProductPurchaseResult> = Task {
        throw IllegalStateException("Оплата продукта ${params.productId.value} не завершена: платёжный сервис недоступен")
    }
}
