/*
 * Sends one of each analytics event against a config that caps custom-event parameters at 2 and
 * excludes some events, then checks which events reach the report, in what order and with which
 * fields. A second test checks that an uninitialized proxy still answers each getter with a
 * default.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.ElteNix
import com.eltenix.analytics.external.SdkTestBase
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters as Finish
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters as Start
import com.eltenix.analytics.internal.modues.people.PeopleLogicProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnalyticsEventsTest : SdkTestBase() {
    @Test
    fun eachEventReachesTheReportWithItsFieldsUnlessInvalidOrExcluded() {
        // exclude drops custom events named debug and social posts to tw; the empty "cb" list
        // excludes nothing.
        start("""{"eventParamsCount": 2, "sbsConfigVersion": 0, "exclude": {"ce": ["debug"], "cb": [], "sp": ["tw"]},
            "cacheTestingExperiment": false, "version": 1, "experiments": []}""")
        with(ElteNix.analytics) {
            assertEquals(2, getCustomEventParamsCount())
            tutorial(2)
            // A negative step is invalid, so only the step-2 "tr" arrives.
            tutorial(-1)
            currencyAccrual("gold", 5, "shop", DTDAccrualType.Bought)
            virtualCurrencyPayment("sword", "weapon", 3, mapOf("gold" to 3))
            referrer(mapOf(DTDReferralProperty.Source to "ads"))
            socialNetworkConnect("fb")
            socialNetworkPost("fb", "win")
            socialNetworkPost("tw", "win")
            // Three parameters against a cap of 2: the event is kept, with two parameters.
            customEvent("shop", mapOf("a" to 1, "b" to 2, "c" to 3))
            customEvent("debug", emptyMap())
            adImpression("net", 0.5, "top", null)
            currentBalance(mapOf("gold" to 1L))
            startProgressionEvent("cave", Start(1, "map"))
            finishProgressionEvent("cave", Finish(true, 7))
            // Finishing a progression that was never started gives no event, so one "pe" arrives;
            // the current balance call adds no event to the list either.
            finishProgressionEvent("never", Finish(false))
        }
        val sent = send()
        assertEquals(listOf("tr", "ca", "vp", "rf", "sc", "sp", "ce", "adrv", "pe"), sent.map { it.getString("code") })
        // Kotlin lists destructure into at most five components, hence the drop(5) on the next
        // line.
        val (tr, ca, vp, rf, sc) = sent
        val (sp, ce, adrv, pe) = sent.drop(5)
        assertEquals(2, tr.getInt("step"))
        assertEquals("gold/5/shop/Bought", "${ca["currency"]}/${ca["amount"]}/${ca["source"]}/${ca["type"]}")
        assertEquals(3, vp.getJSONObject("resources").getInt("gold"))
        assertEquals("ads", rf.getString("utm_source"))
        assertEquals("fb/win", "${sc["socialNetwork"]}/${sp["reason"]}")
        assertEquals("shop", ce.getString("name"))
        assertEquals(2, ce.getJSONObject("parameters").length())
        assertEquals(0.5, adrv.getDouble("revenue"), 0.0)
        // difficulty and source come from the start parameters; successful and duration come from
        // the finish.
        val progression = listOf("name", "difficulty", "source", "successful", "duration").map { pe[it] }
        assertEquals("cave/1/map/true/7", progression.joinToString("/"))
    }

    @Test
    fun callsBeforeInitializeAnswerDefaults() {
        // Never started, yet each getter still calls its handler, with "", 0, true and null.
        val analytics = AnalyticsProxy()
        assertEquals("", ask(analytics::getUserId))
        assertEquals(0, ask(analytics::getCurrentLevel))
        assertEquals(true, ask(analytics::getTrackingAvailability))
        assertNull(ask { PeopleLogicProxy().getValue("getValue", "key", it) })
    }
}
