/*
 * Drives the people API through ElteNix.people and checks the stored values, then the "pl" event
 * that carries the card on the next send.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.external.ElteNix
import com.eltenix.analytics.external.SdkTestBase
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterBoolean
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterDouble
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterEmpty
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PeopleTest : SdkTestBase() {
    private val people get() = ElteNix.people

    private fun value(key: String) = ask { people.getValue("getValue", key, it) }

    @Test
    fun userCardChangesGoOutWithTheNextSend() {
        start()
        people.setValue("setValue", "name", PeopleParameterString("Ann"))
        // Keys are read back in lowercase, so TESTER is found as tester; setting it also produces
        // a "tstr" event.
        people.setValue("setValue", "TESTER", PeopleParameterBoolean(true))
        // A string for Cheater is not stored, so cheater reads back null.
        people.setValue("setValue", "Cheater", PeopleParameterString("yes"))
        people.increment("increment", "coins", PeopleParameterLong(2))
        // Increments add up: 2 + 3 gives the Long 5, and 1 + 0.5 makes gems the Double 1.5.
        people.increment("increment", "coins", PeopleParameterLong(3))
        people.increment("increment", "gems", PeopleParameterLong(1))
        people.increment("increment", "gems", PeopleParameterDouble(0.5))
        // unset leaves an empty value instead of removing the key, so name still appears in the
        // sent card.
        people.unset("unset", listOf("name"))
        assertEquals(PeopleParameterLong(5), value("coins"))
        assertEquals(PeopleParameterDouble(1.5), value("gems"))
        assertEquals(PeopleParameterBoolean(true), value("tester"))
        assertNull(value("cheater"))
        assertEquals(PeopleParameterEmpty(), value("name"))
        val card = send("pl").single().getJSONObject("parameters")
        assertEquals(setOf("name", "tester", "coins", "gems"), card.keys().asSequence().toSet())
        assertEquals(true, reported("tstr").single().getBoolean("tester"))
        // After clearUser, no value is left.
        people.clearUser("clearUser")
        assertNull(value("coins"))
    }
}
