/*
 * Records whether a session's user is a tester, at a given level, as an encodable event. getJson
 * emits the code, timestamp, sessionId, level and tester fields as one JSON object, and toString
 * prints them one per line.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

data class TesterMark internal constructor(
    val sessionId: Long,
    val level: Int,
    val tester: Boolean
) : IEncodable {

    private val code: String = "tstr"
    /**
     * Taken once at construction, so every call reports the same time; being outside the primary
     * constructor, equals and hashCode ignore it and copy gets a fresh value.
     */
    val timestamp = System.currentTimeMillis()

    override fun getCode(): String {
        return code
    }

    override fun getJson(): String {
        val out = JSONObject()
        out.accumulate("code", getCode())
        out.accumulate("timestamp", timestamp)
        out.accumulate("sessionId", sessionId)
        out.accumulate("level", level)
        out.accumulate("tester", tester)
        return out.toString()
    }

    override fun toString(): String {
        val text = StringBuffer()
        text.append("\n\t ").append("code: ").append(getCode()).append("\n")
        text.append("\t ").append("timestamp: ").append(timestamp).append("\n")
        text.append("\t ").append("sessionId: ").append(sessionId).append("\n")
        text.append("\t ").append("level: ").append(level).append("\n")
        text.append("\t ").append("tester: ").append(tester).append("\n")
        return text.toString()
    }
}
