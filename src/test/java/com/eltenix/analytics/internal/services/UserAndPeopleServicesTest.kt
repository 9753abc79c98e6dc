/*
 * Drives the user and people services straight from a ServicesFactory, without starting the SDK,
 * and reads back the stored users and events.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.core.ServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import com.eltenix.analytics.internal.managers.EventController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserAndPeopleServicesTest {
    private val factory = ServicesFactory(RuntimeEnvironment.getApplication(), "appKey", EventController())

    @Test
    fun replaceUserIdDeletesTheHolderOfTheNewIdOnceIdsAreRequested() {
        val users = factory.userService
        val deleted = mutableListOf<Long>()
        val changed = mutableListOf<String>()
        users.setUsersIdsForDelete { deleted += it }
        users.setUserIsChanged { changed += it.userId }
        users.setUserId("old")
        val oldKey = users.activeUser.idKey
        users.setUserId("me")
        // Before turnOnIdsRequest, the setUserIsChanged callback hears nothing, even for this
        // replace.
        users.replaceUserId("me", "x")
        assertEquals(listOf<String>(), changed)
        users.turnOnIdsRequest()
        users.setUserId("old")
        users.setUserId("x")
        // x is renamed to old, a name another stored user already holds. That user's idKey goes to
        // the delete callback, and the renamed record keeps the name.
        users.replaceUserId("x", "old")
        val stored = factory.repository("users").getAll(User.columnsTypes) as List<User>
        // What is left in storage is the empty user and the renamed record.
        assertEquals(listOf("", "old"), stored.map { it.userId })
        assertEquals(listOf("x", "old"), changed)
        assertEquals(listOf(oldKey), deleted)
        assertEquals("old", users.getUserId())
    }

    @Test
    fun peopleEventTakesOnlyChangedKeys() {
        val people = factory.peopleService
        people.changeParameters(mapOf("a" to PeopleParameterLong(1), "b" to PeopleParameterString("x")))
        // The first event carries every key set so far.
        people.generatePeopleEvent(false)
        people.changeParameters(mapOf("b" to PeopleParameterString("y")))
        people.generatePeopleEvent(false)
        // Nothing has changed since the last call, so this adds no event.
        people.generatePeopleEvent(false)
        // true sends the whole card, so a and b go out again.
        people.generatePeopleEvent(true)
        val sent = (factory.repository("events").getAll(EventObject.columnsTypes) as List<EventObject>)
            .filter { it.getCode() == "pl" }
            .map { JSONObject(it.getJson()).getJSONObject("parameters").toString() }
        assertEquals(listOf("""{"a":1,"b":"x"}""", """{"b":"y"}""", """{"a":1,"b":"y"}"""), sent)
    }
}
