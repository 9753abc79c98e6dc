/*
 * Keeps the people card of the active user in the peopleCards table. Every edit is written back at
 * once, and its keys are remembered as changed until generatePeopleEvent sends the selected
 * parameters as one People event and forgets the changed keys. The listener is told of edits and
 * clears, but not of sends.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.people.PeopleParameter
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.sqlite.SqlValue

/** The people card of the active user, created on first use. */
internal class PeopleService(private val factory: ServicesFactory) : IPeopleService {
    private val cards = factory.repository("peopleCards")
    private var peopleCardIsChanged: (() -> Unit)? = null

    /**
     * Looks the card up by the active user's _id on each call, so a user switch is picked up; a
     * missing card is inserted empty before it is returned.
     */
    private fun card(): PeopleCard {
        val userKey = factory.userService.activeUser.idKey
        val stored = cards.getAll(PeopleCard.columnsTypes, listOf(EventParam("userId", SqlValue.Long(userKey))))
        return stored.firstOrNull() as PeopleCard?
            ?: PeopleCard(userKey, mutableMapOf(), mutableListOf()).also { cards.insert(it) }
    }

    private fun save(card: PeopleCard) = cards.update(listOf(EventParam("_id", SqlValue.Long(card.idKey))), card)

    /**
     * With all = true this returns a copy of the whole map; otherwise it returns a new map holding
     * only the changed keys.
     */
    private fun PeopleCard.selected(all: Boolean) =
        if (all) parameters.toMap() else parameters.filterKeys { it in changedKeys }

    override fun changeParameters(parameters: Map<String, PeopleParameter>) {
        val card = card()
        card.parameters.putAll(parameters)
        // changedKeys is a list, so this check keeps each key in it only once.
        parameters.keys.forEach { if (it !in card.changedKeys) card.changedKeys.add(it) }
        save(card)
        peopleCardIsChanged?.invoke()
    }

    override fun clear() {
        val card = card()
        card.parameters.clear()
        // Clearing also forgets the changed keys, so a later send with all = false has nothing to
        // send.
        card.changedKeys.clear()
        save(card)
        peopleCardIsChanged?.invoke()
    }

    override fun getParameters(all: Boolean) = card().selected(all)

    /** Nothing is sent when no parameter is selected. */
    override fun generatePeopleEvent(all: Boolean) {
        val card = card()
        val parameters = card.selected(all)
        if (parameters.isEmpty()) return
        factory.eventsService.addEvent(People(factory.userService.userLevel, System.currentTimeMillis(), parameters))
        // Only the changed keys are forgotten; the parameters stay on the card, so all = true
        // sends them again.
        card.changedKeys.clear()
        save(card)
    }

    override fun setPeopleCardIsChanged(listener: () -> Unit) {
        peopleCardIsChanged = listener
    }
}
