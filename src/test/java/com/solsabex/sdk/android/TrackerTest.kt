package com.solsabex.sdk.android

import android.app.Activity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.BackendStub

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private lateinit var backend: BackendStub
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun startBackend() {
        backend = BackendStub.start(0, null)
        AnalyticsBuilder.apiUrl = "http://127.0.0.1:${backend.port()}/api/trace/request"
        // The builder keeps its first tracker for the life of the process; each test builds anew.
        AnalyticsBuilder::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopBackend() = backend.stop()

    private fun messages(count: Int): List<JSONObject> {
        val end = System.currentTimeMillis() + 10_000
        while (backend.received("/api/trace/request").size < count && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        return backend.received("/api/trace/request").map { JSONObject(it) }
    }

    private fun build(): Tracker = AnalyticsBuilder.build(activity, "key-1")

    @Test
    fun buildSendsAppStartAndLivenessWithTheStoredDeviceId() {
        // The kept tracker must not hold the Activity past its destroy.
        assertFalse(build().analytics.ac is Activity)
        val sent = messages(2)
        assertEquals(setOf("appStart", "liveness"), sent.map { it.getString("event") }.toSet())
        for (message in sent) {
            assertEquals("key-1", message.getString("appKey"))
            assertTrue(message.getString("sessionId").isNotEmpty())
            assertTrue(message.has("deviceModel") && message.has("osVersion") && message.has("widthPixels"))
        }
        assertTrue(sent[0].getString("uuId").isNotEmpty())
        assertEquals(sent[0].getString("uuId"), Analytics(activity).uuId)
        assertThrows(RuntimeException::class.java) { AnalyticsBuilder.build(activity, "") }
    }

    @Test
    fun loginSendsBothUserIdsAndRefusesAnEmptyOne() {
        val tracker = build()
        assertFalse(tracker.login("", "p-1"))
        assertTrue(tracker.login("u-1", "p-1"))
        val login = messages(3).filter { it.getString("event") == "login" }
        assertEquals(1, login.size)
        assertEquals("u-1", login[0].getString("userId"))
        assertEquals("p-1", login[0].getString("platformUserId"))
    }

    @Test
    fun logoutClearsTheUserSoChargeIsRefused() {
        val tracker = build()
        tracker.login("u-1", "")
        assertTrue(tracker.logout())
        assertFalse(tracker.charge("o-1", "USD", 5, "gem"))
    }

    @Test
    fun chargeSendsItsFieldsAndRefusesBadAmountOrCurrency() {
        val tracker = build()
        tracker.login("u-1", "")
        assertFalse(tracker.charge("o-0", "USD", 0, "gem"))
        assertFalse(tracker.charge("o-0", "usd", 5, "gem"))
        assertTrue(tracker.charge("o-1", "USD", 5, "gem"))
        val charge = messages(4).filter { it.getString("event") == "charge" }
        assertEquals(1, charge.size)
        assertEquals("o-1", charge[0].getString("orderId"))
        assertEquals("USD", charge[0].getString("currencyCode"))
        assertEquals(5, charge[0].getInt("amount"))
        assertEquals("gem", charge[0].getString("product"))
        assertEquals("u-1", charge[0].getString("userId"))
    }
}
