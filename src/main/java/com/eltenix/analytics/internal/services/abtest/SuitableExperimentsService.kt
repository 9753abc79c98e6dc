/*
 * Decides which A/B experiments an event may start for this user. updateActiveAudienceState marks
 * experiments whose audience JSON fits the device, backend and people-card data.
 * searchSuitableExperiments then keeps the marked ids that the stored states do not list as
 * refused, that are not yet processed, and whose trigger fits the event. The caller stores the
 * found ids with addSuitableExperiments. markAsProcessed takes ids out of that list and keeps them
 * out of later searches until clearTemporaryProcessedExperiments. Audience marks must be set
 * before a search, since a search never returns an unmarked experiment.
 */
package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.getValue
import org.json.JSONArray
import org.json.JSONObject

internal interface ISuitableExperimentsService {
    fun updateActiveAudienceState(audienceLocalData: AudienceLocalData, people: People, backendUserData: UserData?)
    fun removeAudienceCheckMarks()
    fun resetAudienceState()
    fun hasActiveExperiments(): Boolean
    fun searchSuitableExperiments(event: EventObject?): List<Long>
    fun getSuitableExperiments(): List<Long>
    fun addSuitableExperiments(expIds: List<Long>)
    fun markAsProcessed(expIds: List<Long>)
    fun clearTemporaryProcessedExperiments()
}

/**
 * Every audience key present must hold: `countries` and `languages` list the allowed values,
 * `minLevel`..`maxLevel` bound the level, `minScreen`..`maxScreen` the screen inches, and `people`
 * maps card keys to the values they must equal.
 */
internal fun isAudienceMatched(
    audience: JSONObject,
    local: AudienceLocalData,
    people: People,
    backend: UserData?
): Boolean {
    // The match ignores case. A null value matches no entry, because a String's equals with a null
    // argument is false.
    fun JSONArray.has(value: String?) = (0 until length()).any { getString(it).equals(value, ignoreCase = true) }
    // Numbers compare by their Double value, so an Int 3 from the JSON equals a Long 3 or a 3.0
    // from the card. Other values use plain equality.
    fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    // A missing list gives null, and null == false is false, so an absent key passes. The backend
    // country, when known, wins over the local one.
    if (audience.optJSONArray("countries")?.has(backend?.country ?: local.country) == false) return false
    if (audience.optJSONArray("languages")?.has(local.language) == false) return false
    if (audience.has("minLevel") && local.userLevel < audience.getInt("minLevel")) return false
    if (audience.has("maxLevel") && local.userLevel > audience.getInt("maxLevel")) return false
    if (audience.has("minScreen") && local.deviceScreen < audience.getDouble("minScreen")) return false
    if (audience.has("maxScreen") && local.deviceScreen > audience.getDouble("maxScreen")) return false
    // Every other check has passed by now, so an audience with no people object matches.
    val wanted = audience.optJSONObject("people") ?: return true
    // An empty people object matches. get never returns a Kotlin null, so a key absent from the
    // card compares null against a non-null value and fails.
    return wanted.keys().asSequence().all { same(wanted.get(it), people.peopleParameters[it]?.getValue()) }
}

/** A trigger `{code, name?}` matches an event of that code (and that "name"); no trigger matches anything. */
internal fun isTriggered(trigger: String, event: EventObject?): Boolean {
    // An empty trigger is the only kind that also matches a null event.
    if (trigger.isEmpty()) return true
    if (event == null) return false
    // A non-empty trigger must parse as JSON with a code; JSONObject throws JSONException
    // otherwise.
    val wanted = JSONObject(trigger)
    // The name is read from the event's own JSON. An event without one gives an empty string,
    // which matches only an empty wanted name.
    return event.getCode() == wanted.getString("code") &&
        (!wanted.has("name") || JSONObject(event.getJson()).optString("name") == wanted.getString("name"))
}

/** Audience marks, the suitable list and the processed marks live for this run only. */
internal class SuitableExperimentsService(private val factory: ServicesFactory) : ISuitableExperimentsService {
    /**
     * Holds the ids whose audience matched on an update. A search can find only these ids.
     */
    private val audiencePassed = mutableSetOf<Long>()
    /**
     * Holds the ids already handed out. Searches skip them until
     * clearTemporaryProcessedExperiments empties the set.
     */
    private val processed = mutableSetOf<Long>()
    /**
     * addSuitableExperiments replaces this list whole, and markAsProcessed shrinks it.
     */
    private var suitable = listOf<Long>()

    override fun updateActiveAudienceState(
        audienceLocalData: AudienceLocalData,
        people: People,
        backendUserData: UserData?
    ) {
        // Marks only pile up here. An experiment that stops matching keeps its mark until
        // removeAudienceCheckMarks or resetAudienceState clears the set.
        for (exp in factory.abExperiments()) {
            if (isAudienceMatched(JSONObject(exp.audience), audienceLocalData, people, backendUserData)) {
                audiencePassed.add(exp.expId)
            }
        }
    }

    /**
     * Unlike resetAudienceState, this leaves the suitable list in place.
     */
    override fun removeAudienceCheckMarks() = audiencePassed.clear()

    override fun resetAudienceState() {
        audiencePassed.clear()
        suitable = emptyList()
    }

    override fun hasActiveExperiments() = audiencePassed.isNotEmpty()

    override fun searchSuitableExperiments(event: EventObject?): List<Long> {
        // Refused ids come from the stored experiment states, read again on every search.
        val refused = factory.abStates().filter { it.refused }.map { it.expId }
        // The result keeps the order of factory.abExperiments(). With a null event, only
        // experiments with an empty trigger pass.
        return factory.abExperiments().filter {
            it.expId in audiencePassed && it.expId !in refused && it.expId !in processed &&
                isTriggered(it.trigger, event)
        }.map { it.expId }
    }

    override fun getSuitableExperiments() = suitable

    override fun addSuitableExperiments(expIds: List<Long>) {
        suitable = expIds
    }

    override fun markAsProcessed(expIds: List<Long>) {
        processed.addAll(expIds)
        // Ids not in the list are ignored. For example, suitable [1, 2, 3] with expIds [2, 5]
        // leaves [1, 3], while processed gains 2 and 5.
        suitable = suitable - expIds.toSet()
    }

    override fun clearTemporaryProcessedExperiments() = processed.clear()
}
