/*
 * Stores the order ids of automatically tracked purchases per project, and builds the "ap" event
 * sent for such a purchase. The event is an IEncodable whose JSON carries the purchase data with a
 * timestamp taken when the object is made.
 */
package com.eltenix.analytics.internal.domain.events.autoPurchases

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.storage.sqlite.*
import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONArray
import org.json.JSONObject

/** An order id already reported as an automatically tracked purchase. */
internal data class AutoPurchasesMark(val projectId: Long, val orderId: String) : DbModel() {
    /**
     * Written as projectId then orderId, the order of columnsTypes.
     */
    override fun values() = row(columnsTypes, projectId, orderId)

    companion object {
        val columnsTypes = columns("projectId" to ColumnTypeLong, "orderId" to ColumnTypeString)
        fun init(r: SelectRecords) =
            AutoPurchasesMark(r.long("projectId"), r.string("orderId")).apply { idKey = r.id() }
    }
}

/**
 * Not a DbModel: the event is encoded through IEncodable rather than mapped to columns.
 */
internal data class AutoPurchase(
    val sessionId: Long,
    val level: Int,
    val price: Double,
    val orderId: String,
    val productId: String,
    val purchaseToken: String,
    val currencyCode: String,
    val paymentType: Int,
    val inProgress: List<String>
) : IEncodable {
    private val code: String = "ap"
    /**
     * Taken once at construction, not at encoding; being a body property, it is left out of equals
     * and copy.
     */
    val timestamp = System.currentTimeMillis()

    override fun getCode() = code

    /**
     * inProgress becomes a JSON array of strings; every other field is a plain value under its own
     * name.
     */
    override fun getJson(): String = JSONObject().put("code", code).put("timestamp", timestamp)
        .put("sessionId", sessionId).put("level", level).put("price", price).put("orderId", orderId)
        .put("productId", productId).put("purchaseToken", purchaseToken).put("currencyCode", currencyCode)
        .put("paymentType", paymentType).put("inProgress", JSONArray(inProgress)).toString()
}
