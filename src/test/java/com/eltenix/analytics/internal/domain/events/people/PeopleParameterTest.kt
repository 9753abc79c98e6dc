/*
 * Checks the people-parameter value types: a card of them survives a JSON round trip, an empty
 * value is sent as JSON null, and only numbers convert between kinds.
 */
package com.eltenix.analytics.internal.domain.events.people

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeopleParameterTest {
    @Test
    fun cardSurvivesJsonAndSendsEmptyAsNull() {
        // 5_000_000_000 is beyond the Int range, so the round trip and the sent JSON must keep it
        // as a Long.
        val card = mapOf("s" to PeopleParameterString("x"), "l" to PeopleParameterLong(5_000_000_000),
            "d" to PeopleParameterDouble(1.5), "b" to PeopleParameterBoolean(true),
            "cheater" to PeopleParameterBoolean(false), "e" to PeopleParameterEmpty())
        assertEquals(card, fromJson(card.json()))
        val sent = card.jsonForSending()
        // The empty value keeps its key but is sent as null.
        assertTrue(sent.has("e") && sent.isNull("e"))
        assertEquals(5_000_000_000, sent.getLong("l"))
    }

    @Test
    fun onlyNumbersConvert() {
        // Converting Double to Long drops the fraction, so 2.9 becomes 2.
        assertEquals(PeopleParameterLong(2), PeopleParameterDouble(2.9).toLong())
        assertEquals(PeopleParameterDouble(3.0), PeopleParameterLong(3).toDouble())
        // Values that are not numbers convert to zero; the string "7" is not parsed.
        assertEquals(PeopleParameterLong(0), PeopleParameterString("7").toLong())
        assertEquals(PeopleParameterDouble(0.0), PeopleParameterBoolean(true).toDouble())
    }
}
