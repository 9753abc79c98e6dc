package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterLong
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudienceRulesTest {
    private val local = AudienceLocalData(5.5, "DE", "en", 3)
    private val people = People(3, 0, mapOf("vip" to PeopleParameterLong(1), "team" to PeopleParameterString("red")))

    private fun matches(audience: String, backend: UserData? = null) =
        isAudienceMatched(JSONObject(audience), local, people, backend)

    @Test
    fun everyAudienceKeyMustHold() {
        val passing = listOf(
            "{}", """{"countries": ["de"]}""", """{"languages": ["fr", "en"]}""", """{"minLevel": 3, "maxLevel": 3}""",
            """{"minScreen": 5.5, "maxScreen": 6}""", """{"people": {"vip": 1.0, "team": "red"}}"""
        )
        val failing = listOf(
            """{"countries": ["FR"]}""", """{"languages": ["fr"]}""", """{"minLevel": 4}""", """{"maxLevel": 2}""",
            """{"minScreen": 6}""", """{"maxScreen": 5}""", """{"people": {"team": "blue"}}""",
            """{"people": {"age": 3}}"""
        )
        assertEquals(passing.map { true } + failing.map { false }, (passing + failing).map { matches(it) })
        // The back end's country comes before the one kept locally.
        assertEquals(true, matches("""{"countries": ["FR"]}""", UserData("FR", null)))
        assertEquals(false, matches("""{"countries": ["DE"]}""", UserData("FR", null)))
    }

    @Test
    fun aTriggerMatchesItsEventCodeAndName() {
        fun event(code: String, json: String) = EventObject(1, "", null, code, json, 0)
        val shop = event("ce", """{"name": "shop"}""")
        val trigger = """{"code": "ce", "name": "shop"}"""
        assertEquals(
            listOf(true, true, false, true, false, false, true),
            listOf(
                isTriggered("", null), isTriggered("", shop), isTriggered(trigger, null), isTriggered(trigger, shop),
                isTriggered(trigger, event("ce", """{"name": "bank"}""")),
                isTriggered(trigger, event("lu", """{"name": "shop"}""")),
                isTriggered("""{"code": "ce"}""", event("ce", """{"name": "bank"}"""))
            )
        )
    }
}
