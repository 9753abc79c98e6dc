/*
 * Runs remote-config experiments end to end against the back end's config file and checks the
 * order of listener calls. A config is received for each user; prepare and changed follow when an
 * experiment's trigger fires and its offer arrives, fails or times out. Callbacks land in a
 * blocking queue, and expect() takes them in order with a timeout. config() reads the active
 * parameters. activationHoldUpTime is shared between tests, so the @After method puts it back to
 * 10.0.
 */
package com.eltenix.analytics.internal.modues.abtest

import android.app.Activity
import com.eltenix.analytics.external.ElteNix
import com.eltenix.analytics.external.SdkTestBase
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.services.abtest.TaskService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AbTestLogicTest : SdkTestBase() {
    /**
     * The path is resolved against the working directory the tests run in.
     */
    private val config = File("stubs/backend/config.json").readText()

    private val heard = LinkedBlockingQueue<String>()
    private val listener = object : DTDRemoteConfigListener {
        override fun onReceived(result: DTDRemoteConfigReceiveResult) { heard.add("received $result") }
        override fun onPrepareToChange() { heard.add("prepare") }
        override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) { heard.add("changed $result") }
    }

    /**
     * Each expected call is polled for up to 20 seconds. A timeout gives null, so a missing call
     * fails the comparison just as a wrong one does.
     */
    private fun expect(vararg calls: String) =
        assertEquals(calls.toList(), calls.map { heard.poll(20, TimeUnit.SECONDS) })

    private fun config() = ask(ElteNix::getConfig)

    private fun shop() = ElteNix.analytics.customEvent("shop", emptyMap())

    @After
    fun resetHoldUpTime() {
        TaskService.activationHoldUpTime = 10.0
    }

    @Test
    fun anEventTriggeredExperimentGivesItsGroupPerUserUntilReset() {
        start(config, listener)
        expect("received Success")
        ElteNix.analytics.setUserId("ann")
        expect("received Success")
        shop()
        ElteNix.analytics.setCurrentLevel(2)
        waitQueue()
        // At level 0 the shop event does not trigger the offer; after level 2, the next shop event
        // does.
        assertEquals(0, backend.received("/offer").size)
        shop()
        expect("prepare", "changed Success")
        val deviceId = ask(ElteNix.analytics::getDeviceId)
        // The group follows the parity of the device id's hash. floorMod keeps a negative hash at
        // 0 or 1: -3 gives 1, which means blue.
        val params = mapOf("color" to if (Math.floorMod(deviceId.hashCode(), 2) == 0) "red" else "blue")
        assertEquals(params, config())
        ElteNix.tryStartInvolvedExperiment()
        ElteNix.analytics.setUserId("bob")
        // Switching to bob ends ann's experiment and gives bob an empty config; switching back to
        // ann brings back her group.
        expect("prepare", "changed Success", "received Success")
        assertEquals(emptyMap<String, Any>(), config())
        ElteNix.analytics.setUserId("ann")
        expect("received Success", "prepare", "changed Success")
        assertEquals(params, config())
        ElteNix.resetConfig()
        assertEquals(emptyMap<String, Any>(), config())
    }

    @Test
    fun aRefusedExperimentIsNotOfferedAgain() {
        start("""{"version": 1, "experiments": [{"id": 8, "audience": {}, "groups": []}]}""", listener)
        // An experiment with no groups cannot be joined, so the change fails. After the restart
        // only the config is received, and /offer has still been asked just once.
        expect("received Success", "prepare", "changed Failure")
        waitQueue()
        restart(listener)
        expect("received Success")
        waitQueue()
        assertEquals(1, backend.received("/offer").size)
    }

    @Test
    fun anOfferEndsWhenTheAppGoesToBackgroundOrTimeIsUp() {
        start(config, listener)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        ElteNix.analytics.setCurrentLevel(2)
        expect("received Success")
        backend.stop()
        shop()
        expect("prepare")
        // Going to the background while the offer is pending ends it with a Failure.
        activity.pause().stop()
        expect("changed Failure")
        // With a 0.3 s hold-up and no back end, time runs out, the change fails and the config
        // stays empty.
        TaskService.activationHoldUpTime = 0.3
        startBackend(config)
        restart(listener)
        expect("received Success")
        backend.stop()
        shop()
        expect("prepare", "changed Failure")
        assertEquals(emptyMap<String, Any>(), config())
    }

    @Test
    fun withNoConnectionTheOfferIsAskedForASecondApartUntilTimeIsUp() {
        TaskService.activationHoldUpTime = 2.5
        start(config, listener)
        ElteNix.analytics.setCurrentLevel(2)
        expect("received Success")
        backend.stop()
        shop()
        expect("prepare", "changed Failure")
        // In a 2.5 s window with one request a second, attempts come at about 0, 1 and 2 seconds,
        // so three failures are logged.
        assertEquals(3, ShadowLog.getLogs().count { it.msg == "Request to /offer failed" })
    }
}
