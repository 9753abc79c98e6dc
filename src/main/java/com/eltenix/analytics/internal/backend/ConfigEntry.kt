package com.eltenix.analytics.internal.backend

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's project config. exclude: event code → excluded names, an empty list excludes the
 * whole code. JSON form: the /config answer, experiments under "experiments"; the stored form leaves
 * them out, as they are kept in their own table.
 */
internal data class ConfigEntry(
    val eventParamsCount: Int,
    val sbsConfigVersion: Long,
    val exclude: Map<String, List<String>>,
    val cacheTestingExperiment: Boolean,
    val version: Long,
    val abExperiments: List<AbTestsExperiment>
) {
    /**
     * abExperiments is left out. A round trip through toJson and fromJson keeps every other field
     * and returns an empty experiment list.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("eventParamsCount", eventParamsCount)
        .put("sbsConfigVersion", sbsConfigVersion)
        .put("exclude", JSONObject().apply { exclude.forEach { (code, names) -> put(code, JSONArray(names)) } })
        .put("cacheTestingExperiment", cacheTestingExperiment)
        .put("version", version)

    companion object {
        // This equals fromJson of an empty object: eventParamsCount 10, and every other field
        // zero, false or empty.
        fun setDefaultConfiguration() = ConfigEntry(10, 0, emptyMap(), false, 0, emptyList())

        /** Experiments get projectId 0; audience, trigger ("" when absent) and groups stay JSON text. */
        fun fromJson(json: JSONObject): ConfigEntry {
            // A missing "exclude" or "experiments" reads as empty. An exclude code whose value is
            // not an array makes getJSONArray throw.
            val exclude = json.optJSONObject("exclude") ?: JSONObject()
            val exps = json.optJSONArray("experiments") ?: JSONArray()
            return ConfigEntry(
                json.optInt("eventParamsCount", 10),
                json.optLong("sbsConfigVersion"),
                exclude.keys().asSequence().associateWith { code ->
                    exclude.getJSONArray(code).let { names -> List(names.length()) { names.getString(it) } }
                },
                json.optBoolean("cacheTestingExperiment"),
                json.optLong("version"),
                List(exps.length()) { i ->
                    val e = exps.getJSONObject(i)
                    // A missing id throws JSONException, and the whole config fails to parse. A
                    // missing endDate reads as 0, meaning none.
                    AbTestsExperiment(
                        0,
                        e.getLong("id"),
                        e.optBoolean("isTesting"),
                        e.optLong("endDate"),
                        (e.optJSONObject("audience") ?: JSONObject()).toString(),
                        e.optJSONObject("trigger")?.toString() ?: "",
                        (e.optJSONArray("groups") ?: JSONArray()).toString()
                    )
                }
            )
        }
    }
}
