/*
 * Keeps per-project records of reported payment order ids and of whether the subscription history
 * was restored. It also builds the three payment events. Real currency ("rp") and subscription
 * ("sbp") payments share one JSON form through an abstract base that takes its code from the
 * subclass. The subscription history ("sbh") wraps raw transaction objects. Each event stamps its
 * time when created.
 */
package com.eltenix.analytics.internal.domain.events.correncyPayment

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*
import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

/** An order id already reported as a real currency or subscription payment. */
internal data class PaymentMark(val projectId: Long, val orderId: String) : DbModel() {
    /**
     * Written as projectId then orderId, the order of columnsTypes.
     */
    override fun values() = row(columnsTypes, projectId, orderId)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "orderId" to ColumnTypeString)
        fun init(r: SelectRecords) = PaymentMark(r.long("projectId"), r.string("orderId")).apply { idKey = r.id() }
    }
}

/** Whether the subscription history was restored for a project. */
internal data class SubscriptionInfo(
    val projectId: Long,
    var alreadySendRestoreEvent: Boolean = false
) : DbModel() {
    /**
     * alreadySendRestoreEvent defaults to false, so a new project's row starts as not restored.
     */
    override fun values() = row(columnsTypes, projectId, alreadySendRestoreEvent)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "alreadySendRestoreEvent" to ColumnTypeBoolean)
        fun init(r: SelectRecords) =
            SubscriptionInfo(r.long("projectId"), r.bool("alreadySendRestoreEvent")).apply { idKey = r.id() }
    }
}

/** The form of the real currency ("rp") and subscription ("sbp") payment events. */
internal abstract class CurrencyPayment(
    private val code: String,
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val currencyCode: String,
    val inProgress: List<String>
) : IEncodable {
    /**
     * Taken once at construction, so an event encoded later still carries the time it was made.
     */
    val timestamp = System.currentTimeMillis()

    override fun getCode() = code

    /**
     * Same fields as the automatic purchase event except purchaseToken and paymentType.
     */
    override fun getJson(): String = JSONObject().put("code", code).put("timestamp", timestamp)
        .put("sessionId", sessionId).put("level", level).put("price", price).put("orderId", orderId)
        .put("productId", productId).put("currencyCode", currencyCode).put("inProgress", JSONArray(inProgress))
        .toString()
}

/**
 * Plain classes, not data classes, so two instances are equal only when they are the same object.
 */
internal class RealCurrencyPayment(
    sessionId: Long,
    level: Int,
    price: Double,
    orderId: String,
    productId: String,
    currencyCode: String,
    inProgress: List<String>
) : CurrencyPayment("rp", sessionId, level, price, orderId, productId, currencyCode, inProgress)

/**
 * Only the code "sbp" sets it apart from the real currency payment.
 */
internal class SubscriptionPayment(
    sessionId: Long,
    level: Int,
    price: Double,
    orderId: String,
    productId: String,
    currencyCode: String,
    inProgress: List<String>
) : CurrencyPayment("sbp", sessionId, level, price, orderId, productId, currencyCode, inProgress)

/** The restored subscription transactions of this app. */
internal data class SubscriptionHistory(val transactions: List<JSONObject>, val sessionId: Long) : IEncodable {
    /**
     * A fixed code; the constructor cannot change it.
     */
    private val code: String = "sbh"
    val timestamp = System.currentTimeMillis()

    override fun getCode() = code

    /**
     * Each transaction object is put into the array as it is, unchanged.
     */
    override fun getJson(): String = JSONObject().put("code", code).put("timestamp", timestamp)
        .put("sessionId", sessionId).put("transactions", JSONArray(transactions)).toString()
}
