/*
 * Declares the contracts for remembering which order ids were already handled as auto or currency
 * payments, and for deciding when subscription history must be reset or restored.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.backend.ConfigEntry

internal interface IPurchasesService {
    fun isAutoPaymentMarked(orderId: String): Boolean
    fun isCurrencyPaymentMarked(orderId: String): Boolean
    fun markAutoPayment(orderId: String)
    fun markCurrencyPayment(orderId: String)
}

internal interface ISubscriptionService {
    fun isHistoryNeedReset(config: ConfigEntry): Boolean
    fun isNeedRestoreHistory(): Boolean
    fun markAsSendRestoredHistory()
    fun resetHistoryMark()
}
