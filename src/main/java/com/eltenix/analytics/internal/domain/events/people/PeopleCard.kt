/*
 * Models a user's people card as a database row and converts its parameters between typed values
 * and JSON. The parameter map is stored as a JSON array of single-key objects by json() and read
 * back by fromJson(), and changedKeys is stored as a JSON array of strings read by
 * getChangedKeys(). jsonForSending() instead flattens the map into one object for outgoing
 * payloads.
 */
package com.eltenix.analytics.internal.domain.events.people

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.modues.people.PeopleReservedKeys
import com.eltenix.analytics.internal.storage.sqlite.*

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * The people card of a user (userId = the User's `_id`); changedKeys are the keys not sent yet.
 */
internal data class PeopleCard(
    val userId: Long,
    var parameters: MutableMap<String, PeopleParameter>,
    var changedKeys: MutableList<String>
) : DbModel() {
    /**
     * Values follow the order of columnsTypes: userId, then the parameter map and changedKeys,
     * each encoded as a JSON string.
     */
    override fun values() = row(columnsTypes, userId, parameters.json(), changedKeys.json())

    companion object {
        val columnsTypes = columns(
            "userId" to ColumnTypeLong,
            "parameters" to ColumnTypeString,
            "changedKeys" to ColumnTypeString
        )
        // Rebuilds a card by decoding both JSON columns, then restores the row id into idKey.
        fun init(r: SelectRecords) = PeopleCard(r.long("userId"), fromJson(r.string("parameters")),
            getChangedKeys(r.string("changedKeys")).toMutableList()).apply { idKey = r.id() }
    }
}

/**
 * Stores a boolean people parameter under the given key.
 */
fun addPeopleParameterCheater(
    key: String,
    value: Any,
    param: MutableMap<String, PeopleParameter>,
) {
    // The value is cast to Boolean in both branches, so a non-Boolean value throws
    // ClassCastException.
    if (key == PeopleReservedKeys.Cheater.value) {
        if (!(value as Boolean)) {
            param[key] = PeopleParameterBoolean(false)
        } else {
            param[key] = PeopleParameterBoolean(true)
        }
    } else {
        param[key] = PeopleParameterBoolean(value as Boolean)
    }
}

internal fun getChangedKeys(json: String): List<String> {
    // An empty column gives an empty list; otherwise each array element must be a string, or the
    // cast throws.
    return if (json == "") {
        ArrayList()
    } else {
        val par = ArrayList<String>()
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            par.add(arr[i] as String)
        }
        par
    }
}

private fun List<String>.json(): String {
    val resultJson = JSONArray()
    for (p in this) {
        resultJson.put(p)
    }
    return resultJson.toString()
}

/**
 * Flattens the map, e.g. {age=Long 3, nick=Empty} becomes {"age":3,"nick":null}; map keys are
 * unique, so accumulate never builds an array here.
 */
internal fun Map<String, PeopleParameter>.jsonForSending(): JSONObject {
    val result = JSONObject()
    for ((key, p) in this) {
        when (p) {
            is PeopleParameterString -> result.accumulate(key, p.value)
            is PeopleParameterLong -> result.accumulate(key, p.value)
            is PeopleParameterBoolean -> result.accumulate(key, p.value)
            is PeopleParameterDouble -> result.accumulate(key, p.value)
            is PeopleParameterEmpty -> result.accumulate(key, JSONObject.NULL)
        }
    }
    return result
}

/**
 * Wraps each entry in its own object, e.g. {age=3, vip=true} becomes [{"age":3},{"vip":true}]; an
 * empty map gives "[]".
 */
fun Map<String, PeopleParameter>.json(): String {
    val result = JSONArray()
    for ((key, p) in this) {
        when (p) {
            is PeopleParameterString -> result.put(JSONObject().accumulate(key, p.value))
            is PeopleParameterLong -> result.put(JSONObject().accumulate(key, p.value))
            is PeopleParameterBoolean -> result.put(JSONObject().accumulate(key, p.value))
            is PeopleParameterDouble -> result.put(JSONObject().accumulate(key, p.value))
            is PeopleParameterEmpty -> result.put(JSONObject().accumulate(key, JSONObject.NULL))
        }
    }
    return result.toString()
}

fun fromJson(json: String): MutableMap<String, PeopleParameter> {
    val result: MutableMap<String, PeopleParameter> = mutableMapOf()
    if (json == "" || json == "[]") {
        return result
    }
    val arr = JSONArray(json)
    for (i in 0 until arr.length()) {
        // Each element must be a JSON object or the cast throws; a key repeated in a later element
        // overwrites the earlier value.
        val arrValue = arr[i] as JSONObject
        val iterator = arrValue.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (arrValue.isNull(key)) {
                result[key] = PeopleParameterEmpty()
            } else {
                // org.json returns small whole numbers as Int, which is widened to Long; nested
                // objects, arrays and other types are skipped.
                when (val value = arrValue.get(key)) {
                    is Double -> result[key] = PeopleParameterDouble(value)
                    is Long -> result[key] = PeopleParameterLong(value)
                    is Boolean -> addPeopleParameterCheater(key, value, result)
                    is String -> result[key] = PeopleParameterString(value)
                    is Int -> result[key] = PeopleParameterLong(value.toLong())
                }
            }
        }
    }
    return result
}
