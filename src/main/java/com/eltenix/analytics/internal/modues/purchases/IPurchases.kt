/*
 * Declares the purchase calls: real currency, automatic and subscription payments, subscription
 * history, and two checks that answer through a callback whether transaction history must be
 * restored.
 */
package com.eltenix.analytics.internal.modues.purchases

internal interface IPurchases {
    fun autoPurchaseIsInitialized()
    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String)
    fun isNeedRestoreHistory(callBack: (Boolean) -> Unit)
    fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit)
    fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    )
    fun subscriptionPayment(orderId: String, price: Double, productId: String, currencyCode: String)
    fun subscriptionHistory(purchaseList: List<String>)
}
