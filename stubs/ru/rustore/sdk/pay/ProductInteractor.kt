// Stand-in for the RuStore Pay SDK product interactor (not served here).
package ru.rustore.sdk.pay

import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId

/**
 * Каталога продуктов у заглушки нет: на любой запрос приходит пустой список.
 */
class ProductInteractor internal constructor() {

    fun getProducts(productIds: List<ProductId>): Task<List<Product>> = Task { emptyList() }
}
