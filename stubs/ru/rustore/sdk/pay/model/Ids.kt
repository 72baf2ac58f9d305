// Stand-in for the RuStore Pay SDK identifier types (not served here).
package ru.rustore.sdk.pay.model

data class ProductId(val value: String)

data class PurchaseId(val value: String)

data class OrderId(val value: String)

data class DeveloperPayload(val value: String)

data class Quantity(val value: Int)
