/*
 * Declares the analytics operations that AnalyticsLogic carries out. Getters take a completion
 * handler instead of returning a value. Maps here have non-null keys and values, unlike those of
 * IAnalyticsProxy, so nulls must be dealt with before a call reaches this interface. Progression
 * events come as start and finish calls matched by event name.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters

/** The analytics work behind AnalyticsProxy; it gets values already validated. */
interface IAnalytics {
    /**
     * How many parameters a custom event may carry; AnalyticsLogic reads it from the validator's
     * configuration.
     */
    fun getCustomEventParamsCount(): Int
    fun getUserId(completionHandler: (String) -> Unit)
    fun getDeviceId(completionHandler: (String) -> Unit)
    fun setUserId(userId: String)
    fun replaceUserId(fromUserId: String, toUserId: String)
    fun setCurrentLevel(level: Int)
    fun getCurrentLevel(completionHandler: (Int) -> Unit)
    fun getObfuscatedAccountId(completionHandler: (String) -> Unit)
    /**
     * In AnalyticsLogic, activity start and stop also reach the A/B test logic.
     */
    fun startActivity()
    fun stopActivity()
    fun tutorial(step: Int)
    fun levelUp(level: Int, balances: Map<String, Long>)
    fun currencyAccrual(
        currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType
    )
    fun virtualCurrencyPayment(
        purchaseId: String, purchaseType: String, purchaseAmount: Int,
        resources: Map<String, Int>
    )
    fun referrer(utmData: Map<DTDReferralProperty, String>)
    fun socialNetworkConnect(socialNetwork: String)
    fun socialNetworkPost(socialNetwork: String, reason: String)
    fun customEvent(eventName: String, parameters: Map<String, Any>)
    fun adImpression(network: String, revenue: Double, placement: String?, unit: String?)
    fun setTrackingAvailability(value: Boolean)
    fun getTrackingAvailability(completionHandler: (Boolean) -> Unit)
    fun getSDKVersion(completionHandler: (String) -> Unit)
    fun currentBalance(balances: Map<String, Long>)
    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters)
    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters)
    /**
     * AnalyticsLogic generates the people event before the report service sends its buffered
     * events.
     */
    fun sendBufferedEvents()
}
