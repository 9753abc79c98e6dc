/*
 * Drives the public ElteNix calls end to end and checks what the local back end receives:
 * sessions, user and device ids, level, tracking and proxy settings, payments, subscription
 * history, and the report's identifiers and referrer. Each test begins with start(), which brings
 * up the back end and the SDK. SDK calls go through its queue, so results are read with ask() or
 * send(), which wait for that queue first. restart() runs the SDK again over the same app data,
 * which is how the tests check what persists.
 */
package com.eltenix.analytics.external

import android.app.Activity
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.security.MessageDigest
import java.time.Duration

class ElteNixTest : SdkTestBase() {
    /**
     * A getter, so each use reads ElteNix.analytics again instead of keeping a value captured when
     * the test object was built.
     */
    private val analytics get() = ElteNix.analytics

    /**
     * Back-end config text that differs only in sbsConfigVersion; the subscription test serves 1
     * and then 2, so after a restart the SDK sees the version change.
     */
    private fun config(sbsVersion: Int) = """{"eventParamsCount": 10, "sbsConfigVersion": $sbsVersion, "exclude": {},
        "cacheTestingExperiment": false, "version": 1, "experiments": []}"""

    /**
     * Instrumenting ActivityService lets Robolectric route that class's clock reads to
     * ShadowSystemClock, so the five-second advance below shows up as the session length.
     */
    @Test
    @Config(instrumentedPackages = ["com.eltenix.analytics.internal.services.ActivityService"])
    fun aSessionOutlivesARotationAndEndsInTheBackgroundWithItsLength() {
        start()
        // setup() brings the activity to resumed, and recreate() destroys and rebuilds it as a
        // rotation does; this must not end the session.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().recreate()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // Stopping the only activity sends the app to the background, which ends the session with
        // an "ae" event; start() brings it back and opens a second session.
        activity.pause().stop().start()
        val starts = send("ss")
        val end = reported("ae").single()
        // Two "ss" events: one from setup and one from the return to the foreground; the rotation
        // added none.
        assertEquals(2, starts.size)
        // The "ae" belongs to the first session, and its length is the 5 seconds advanced, counted
        // in seconds.
        assertEquals(starts[0].getLong("sessionId"), end.getLong("sessionId"))
        assertEquals(5, end.getLong("length"))
    }

    @Test
    fun userIdsAndTheDeviceIdOutliveARestart() {
        start()
        val deviceId = ask(analytics::getDeviceId)
        assertTrue(deviceId.isNotEmpty())
        assertEquals(deviceId, ask(analytics::getObfuscatedAccountId))
        analytics.setUserId("ann")
        assertEquals("ann", ask(analytics::getUserId))
        val sha = MessageDigest.getInstance("SHA-256").digest("ann".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(sha, ask(analytics::getObfuscatedAccountId))
        // Even with the user id cleared first, replacing ann by bob makes getUserId answer bob. It
        // also sends one "ru" event that names both ids.
        analytics.setUserId("")
        analytics.replaceUserId("ann", "bob")
        assertEquals("bob", ask(analytics::getUserId))
        val replaced = send("ru").single()
        assertEquals("ann", replaced.getString("prevUserId"))
        assertEquals("bob", replaced.getString("userId"))
        // Both ids must come back from storage after the SDK starts again.
        restart()
        assertEquals(deviceId, ask(analytics::getDeviceId))
        assertEquals("bob", ask(analytics::getUserId))
    }

    @Test
    fun aReplacedUserThatIsNotActiveIsSentWithItsNewId() {
        start()
        analytics.setUserId("player-C")
        analytics.setUserId("player-B")
        // player-B is the active user here, not player-C; the "ru" event still carries player-C
        // and player-E.
        analytics.replaceUserId("player-C", "player-E")
        val replaced = send("ru").single()
        assertEquals("player-C", replaced.getString("prevUserId"))
        assertEquals("player-E", replaced.getString("userId"))
    }

    @Test
    fun levelIsSetInRangeAndByLevelUp() {
        start()
        analytics.setCurrentLevel(3)
        // Level 0 is out of range and ignored, so the level stays 3.
        analytics.setCurrentLevel(0)
        assertEquals(3, ask(analytics::getCurrentLevel))
        // levelUp sets the level and sends an "lu" event; the null entry for gems is dropped,
        // leaving {"gold":10}.
        analytics.levelUp(4, mapOf("gold" to 10L, "gems" to null))
        assertEquals(4, ask(analytics::getCurrentLevel))
        val levelUp = send("lu").single()
        assertEquals(4, levelUp.getInt("level"))
        assertEquals("""{"gold":10}""", levelUp.getJSONObject("balance").toString())
    }

    @Test
    fun eventsWaitForTheBackEndAndNoneAreRecordedWhileTrackingIsOff() {
        start()
        // With the back end down, the tutorial event stays buffered and the send below finds
        // nothing received.
        backend.stop()
        analytics.tutorial(1)
        assertTrue(send().isEmpty())
        // The new back end receives step 1 on the next send; step 2 comes while tracking is off
        // and is never sent.
        startBackend()
        analytics.setTrackingAvailability(false)
        assertFalse(ask(analytics::getTrackingAvailability))
        analytics.tutorial(2)
        analytics.setTrackingAvailability(true)
        assertEquals(listOf(1), send("tr").map { it.getInt("step") })
        assertEquals(SdkConstraints.sdkVersion, ask(analytics::getSDKVersion))
        // Through the back end as HTTP proxy, to a server that does not exist.
        analytics.setProxyUrl("127.0.0.1:${backend.port()}")
        // From here the only way for a report to reach the back end is through the proxy setting.
        analytics.setCustomUrl("http://backend.invalid")
        assertEquals("http://backend.invalid", ask(analytics::getCustomUrl))
        analytics.tutorial(3)
        // Step 1 is still there from the earlier send, and step 3 joins it after coming through
        // the proxy.
        assertEquals(listOf(1, 3), send("tr").map { it.getInt("step") })
        // The proxy URL is read back exactly as set: host and port, with no scheme.
        assertEquals("127.0.0.1:${backend.port()}", ask(analytics::getProxyUrl))
    }

    @Test
    fun paymentsAreReportedOncePerOrderAndOnlyInASession() {
        start()
        // No activity exists yet, so no session has begun when this first o1 payment is made.
        ElteNix.realCurrencyPayment("o1", 1.5, "coins", "USD")
        Robolectric.buildActivity(Activity::class.java).setup()
        // Order ids repeat over the two rounds. "rp" and "ap" each report o1 once, while the
        // subscription payment for o1 is not reported and only o2 reaches "sbp".
        repeat(2) {
            ElteNix.realCurrencyPayment("o1", 1.5, "coins", "USD")
            ElteNix.subscriptionPayment("o1", 2.0, "vip", "USD")
            ElteNix.autoPayment("o1", 1.5, "coins", "token", "USD", 1)
        }
        ElteNix.subscriptionPayment("o2", 2.0, "vip", "USD")
        // There is no send() here; the payment events are expected at the back end once the queue
        // has drained.
        waitQueue()
        assertEquals(listOf("o1"), reported("rp").map { it.getString("orderId") })
        assertEquals(listOf("o1"), reported("ap").map { it.getString("orderId") })
        assertEquals(listOf("o2"), reported("sbp").map { it.getString("orderId") })
    }

    @Test
    fun subscriptionHistoryGoesOnceUntilTheConfigVersionChanges() {
        start(config(1))
        Robolectric.buildActivity(Activity::class.java).setup()
        // Nothing has been restored under sbsConfigVersion 1 yet, so history is needed.
        assertTrue(ask(ElteNix::isNeedRestoreHistory))
        val ours = JSONObject().put("packageName", app.packageName).put("orderId", "s1").toString()
        val other = JSONObject().put("packageName", "other.app").toString()
        ElteNix.subscriptionHistory(listOf(ours, other))
        // The repeated call sends nothing new; the single "sbh" holds s1 and leaves out
        // other.app's entry.
        ElteNix.subscriptionHistory(listOf(ours))
        assertFalse(ask(ElteNix::isNeedRestoreHistory))
        val history = reported("sbh").single().toString()
        assertTrue("s1" in history && "other.app" !in history)
        // Later reported() calls see only what this new back end receives; its config raises
        // sbsConfigVersion to 2.
        startBackend(config(2))
        restart()
        Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(ask(ElteNix::isRestoreTransactionHistoryRequired))
        // autoPurchaseIsInitialized clears the flag that the version change set.
        ElteNix.autoPurchaseIsInitialized()
        assertFalse(ask(ElteNix::isRestoreTransactionHistoryRequired))
        ElteNix.subscriptionHistory(listOf(ours))
        waitQueue()
        // This back end started after the first "sbh", so its one "sbh" comes from the call after
        // the version change; history went out once more.
        assertEquals(1, reported("sbh").size)
    }

    @Test
    fun reportCarriesDeviceAppAndIdentifiersAndTheInstallReferrerOnce() {
        GoogleAdvertising.id = AdvertisingData.GoogleAdvertisingId("gaid", true)
        AdvertisingIdClient.info = AdvertisingIdClient.Info("oaid")
        // %20 in the encoded referrer reaches utm_medium as a space; 1 and 2 are the click and
        // install-begin seconds, and the install is not instant.
        installPlayStoreReferrer(app, "utm_source=play&utm_medium=cpc%20ad&gclid=1", 1, 2, false)
        start()
        // The referrer service connection arrives only once the main looper runs.
        idleMainLooper()
        val referrer = send("rf").single()
        assertEquals("play", referrer.getString("utm_source"))
        assertEquals("cpc ad", referrer.getString("utm_medium"))
        // A single report carries both the "rf" event and the identifier, app and device blocks.
        val report = reports().single()
        val ids = report.getJSONObject("identifiers")
        assertEquals(ask(ElteNix.analytics::getDeviceId), ids.getString("deviceId"))
        assertEquals("gaid", ids.getString("advertisingId"))
        assertTrue(ids.getBoolean("isLimitAdTrackingEnabled"))
        assertEquals("oaid", ids.getString("huaweiId"))
        assertEquals(app.packageName, report.getJSONObject("app").getString("packageName"))
        assertEquals("Android", report.getJSONObject("device").getString("os"))
        // After a restart and another send, the same back end still holds one "rf", so the
        // referrer goes out once.
        restart()
        analytics.tutorial(1)
        assertEquals(1, send("rf").size)
    }
}
