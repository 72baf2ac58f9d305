// Stand-in for the RuStore billing service's record of the user's purchases (not served here).
package ru.rustore.sdk.pay

import java.util.concurrent.CopyOnWriteArrayList
import ru.rustore.sdk.pay.model.Purchase

/**
 * Покупки, о которых знает платёжный сервис-заглушка. Пусто, пока покупку не положит тест:
 * приложение сюда ничего не пишет, а покупка через заглушку не завершается.
 */
object PurchaseStore {

    private val purchases = CopyOnWriteArrayList<Purchase>()

    fun add(purchase: Purchase) {
        purchases.add(purchase)
    }

    fun clear() {
        purchases.clear()
    }

    internal fun all(): List<Purchase> = purchases.toList()
}
