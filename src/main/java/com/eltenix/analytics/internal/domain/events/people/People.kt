package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.events.IEncodable

import org.json.JSONObject

/** The people event: the card's parameters as sent (empty ones as null). */
internal data class People(
    val level: Int,
    val timestamp: Long,
    val peopleParameters: Map<String, PeopleParameter>
) : IEncodable {
    /**
     * The same string is returned by getCode and written as the JSON "code" field.
     */
    private val code: String = "pl"

    override fun getCode() = code

    /**
     * Timestamp and level sit beside the parameters in one flat object.
     */
    override fun getJson(): String = JSONObject().put("code", code).put("timestamp", timestamp).put("level", level)
        .put("parameters", peopleParameters.jsonForSending()).toString()
}
