package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.internal.domain.events.IEncodable
import org.json.JSONObject

/**
 * Any event whose body is its code, its time and a few fields, such as `tr`, `ce` or `rf`.
 */
internal class AnalyticsEvent(private val code: String, private val fields: JSONObject) : IEncodable {
    /**
     * Taken when the event is built, not when getJson runs, so the JSON keeps the time of the
     * call.
     */
    val timestamp = System.currentTimeMillis()

    override fun getCode(): String = code

    /**
     * Works on a copy, so the caller's fields are never changed. code and timestamp overwrite any
     * fields with those names.
     */
    override fun getJson(): String =
        JSONObject(fields.toString()).put("code", code).put("timestamp", timestamp).toString()
}
