/*
 * Writes the user card through the people service as maps of key to parameter: a single set, a
 * computed sum, or empty values to unset. Reads use getParameters(true) and answer the handler at
 * once. Setting the tester key to a boolean also queues a tester mark event carrying the session
 * id, or 0 when there is none, and the user level.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.TesterMark
import com.eltenix.analytics.internal.domain.events.people.toDouble
import com.eltenix.analytics.internal.domain.events.people.toLong

/**
 * Changes the active user's card through the people service; the changes go out as a people event
 * with the next sending of buffered events.
 */
internal class PeopleLogic(servicesFactory: IServicesFactory) : IPeopleLogic {
    private val peopleService = servicesFactory.peopleService
    private val eventsService = servicesFactory.eventsService
    private val activityService = servicesFactory.activityService
    private val userService = servicesFactory.userService

    override fun setValue(key: String, value: PeopleParameter) {
        peopleService.changeParameters(mapOf(key to value))
        if (key == PeopleReservedKeys.Tester.value && value is PeopleParameterBoolean) {
            eventsService.addEvent(TesterMark(activityService.sessionId ?: 0, userService.userLevel, value.value))
        }
    }

    /** A Double on either side gives a Double sum, else a Long one; a missing value counts as 0. */
    override fun increment(key: String, value: PeopleParameter) {
        // The sum is built from the value read here, so the card changes only by the single write
        // below.
        val old = peopleService.getParameters(true)[key]
        // Examples: old Long 5 plus Long 3 gives Long 8; old Long 5 plus Double 0.5 gives Double
        // 5.5; no old value plus Long 3 gives Long 3.
        val sum = if (value is PeopleParameterDouble || old is PeopleParameterDouble) {
            PeopleParameterDouble((old?.toDouble()?.value ?: 0.0) + value.toDouble().value)
        } else {
            PeopleParameterLong((old?.toLong()?.value ?: 0) + value.toLong().value)
        }
        peopleService.changeParameters(mapOf(key to sum))
    }

    override fun clearUser() = peopleService.clear()

    override fun getValue(key: String, completionHandler: (PeopleParameter?) -> Unit) =
        completionHandler(peopleService.getParameters(true)[key])

    /**
     * Every listed key is set to an empty parameter in a single change; a key listed twice yields
     * one map entry.
     */
    override fun unset(properties: List<String>) =
        peopleService.changeParameters(properties.associateWith { PeopleParameterEmpty() })
}
