// Stand-in for the RuStore Pay SDK client (not served here).
package ru.rustore.sdk.pay

/**
 * Точка входа в платёжный сервис; один экземпляр на процесс.
 */
class RuStorePayClient private constructor() {

    val purchaseInteractor = PurchaseInteractor()

    val productInteractor = ProductInteractor()

    private val intentInteractor = IntentInteractor()

    fun getIntentInteractor(): IntentInteractor = intentInteractor

    companion object {
        // The getter is renamed so that it does not clash with getInstance() on the JVM.
        @get:JvmName("instance")
        val instance: RuStorePayClient = RuStorePayClient()

        fun getInstance(): RuStorePayClient = instance
    }
}
