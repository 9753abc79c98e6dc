/*
 * Sends analytics events as JSON POSTs. Each subclass picks the event name, and ChargeMessage also
 * supplies its order fields, to which the common fields are then added. Creating a message only
 * builds it; start() runs run() on a new thread. Each message object is sent at most once, since a
 * Thread can be started only once.
 */
package com.solsabex.sdk.android.message

import com.solsabex.sdk.android.AnalyticsBuilder
import com.solsabex.sdk.android.Tracker
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Builds one JSON message from the tracker's Analytics when created, so it carries the user of
 * that moment, and POSTs it to AnalyticsBuilder.apiUrl on its own thread; a failed POST is
 * printed, not retried.
 */
internal abstract class BaseMessage(
    tracker: Tracker,
    private val event: String,
    fields: JSONObject = JSONObject()
) : Thread() {

    /**
     * put returns the same object, so the chain fills the given fields object. A key put here
     * overwrites a same-named field. A null value removes the key, so a null userId is simply left
     * out. A NaN or infinite density makes put throw during construction.
     */
    private val message: JSONObject = tracker.analytics.let { analytics ->
        fields
            .put("appKey", AnalyticsBuilder.appKey)
            .put("event", event)
            .put("timestamp", System.currentTimeMillis())
            .put("uuId", analytics.uuId)
            .put("sessionId", analytics.sessionId)
            .put("userId", analytics.userId)
            .put("platformUserId", analytics.platformUserId)
            .put("androidId", analytics.androidId)
            .put("deviceBrand", analytics.deviceBrand)
            .put("deviceModel", analytics.deviceModel)
            .put("density", analytics.density.toDouble())
            .put("densityDpi", analytics.densityDpi)
            .put("widthPixels", analytics.widthPixels)
            .put("heightPixels", analytics.heightPixels)
            .put("country", analytics.country)
            .put("language", analytics.language)
            .put("osVersion", analytics.osVersion)
            .put("packageName", analytics.packageName)
            .put("network", analytics.network)
            .put("useVPN", analytics.useVPN)
            .put("versionCode", analytics.versionCode)
            .put("versionName", analytics.versionName)
    }

    override fun run() {
        try {
            // A non-HTTP URL fails this cast, and the catch below handles it like any other error.
            val connection = URL(AnalyticsBuilder.apiUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written before responseCode is read, since the request is sent once the
            // output is written.
            connection.outputStream.use { it.write(message.toString().toByteArray()) }
            // responseCode waits for the server's reply. Error statuses come back as codes here
            // rather than as exceptions.
            val code = connection.responseCode
            connection.disconnect()
            // Only a 2xx status counts as sent. No outcome is passed back to the caller.
            if (code !in 200..299) {
                println("$event message failed: HTTP $code")
            }
        } catch (e: Exception) {
            println("$event message failed: ${e.message}")
        }
    }
}

/**
 * These subclasses differ only in their event name.
 */
internal class AppStartMessage(tracker: Tracker) : BaseMessage(tracker, "appStart")

internal class LivenessMessage(tracker: Tracker) : BaseMessage(tracker, "liveness")

internal class LoginMessage(tracker: Tracker) : BaseMessage(tracker, "login")

/**
 * The four order fields sit beside the common ones in one flat object, and amount is put as an
 * int.
 */
internal class ChargeMessage(
    tracker: Tracker,
    orderId: String,
    currencyCode: String,
    amount: Int,
    product: String
) : BaseMessage(
    tracker, "charge", JSONObject()
        .put("orderId", orderId)
        .put("currencyCode", currencyCode)
        .put("amount", amount)
        .put("product", product)
)
