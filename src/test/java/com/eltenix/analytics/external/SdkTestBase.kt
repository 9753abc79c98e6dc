package com.eltenix.analytics.external

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.google.GoogleAdvertising
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.BackendStub
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs the SDK against the back-end stand-in. ElteNix outlives a test (Robolectric keeps loaded
 * classes), so each test starts it anew through ElteNix.start on the test's fresh app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    /**
     * Replaced by startBackend and stopped after each test.
     */
    lateinit var backend: BackendStub
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the back end with [config] (its config file text; null = defaults) and the SDK. */
    fun start(config: String? = null, listener: DTDRemoteConfigListener? = null) {
        // An installed app has an install source; Robolectric's test app has none unless given.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        startBackend(config)
        restart(listener)
    }

    /** Replaces the back end the SDK sends to. */
    fun startBackend(config: String? = null) {
        // Only one stub runs at a time; the old one is stopped before the new one takes over.
        if (::backend.isInitialized) backend.stop()
        // With no config no file is written, and the stub gets a null path.
        val file = config?.let { File.createTempFile("config", ".json").apply { writeText(it) }.path }
        backend = BackendStub.start(0, file)
        // The SDK is pointed at whatever port the stub reports, so no fixed port is assumed.
        ElteNix.analytics.setCustomUrl("http://127.0.0.1:${backend.port()}")
    }

    /** Starts the SDK again over the same app data. */
    fun restart(listener: DTDRemoteConfigListener? = null) {
        // Stored ids and flags from an earlier start in the same test are kept.
        ElteNix.start(app, "appKey", listener)
        waitQueue()
    }

    /** Returns once everything queued so far has run. */
    fun waitQueue() {
        val latch = CountDownLatch(1)
        // Fails the test after 30 seconds instead of hanging if the queue never reaches this task.
        QueueManager.runIncoming { latch.countDown() }
        assertTrue(latch.await(30, TimeUnit.SECONDS))
    }

    /** What a getter gives its handler once the queue has run it. */
    fun <T> ask(getter: ((T) -> Unit) -> Unit): T {
        // A getter that never calls its handler yields null here, whatever T is.
        var value: T? = null
        getter { value = it }
        waitQueue()
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** The reports the back end took. */
    fun reports(): List<JSONObject> = backend.received("/report").map { JSONObject(it) }

    /** The events with [code] the back end took (all with null). */
    fun reported(code: String? = null): List<JSONObject> = reports().flatMap { report ->
        val events = report.getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
    }.filter { code == null || it.getString("code") == code }

    /** Sends the buffered events, then as [reported]. */
    fun send(code: String? = null): List<JSONObject> {
        ElteNix.analytics.sendBufferedEvents()
        waitQueue()
        return reported(code)
    }

    @After
    fun stopBackend() {
        // Resets what outlives a test: the proxy URL kept by the SDK and the static advertising
        // ids.
        if (::backend.isInitialized) backend.stop()
        ElteNix.analytics.setProxyUrl("")
        GoogleAdvertising.id = null
        AdvertisingIdClient.info = null
    }
}

/**
 * The component the install referrer client binds to.
 */
val REFERRER_SERVICE =
    ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

/**
 * Installs a Play Store whose install referrer service answers [referrer], for Google's real
 * referrer client; its connection arrives once the main looper runs ([idleMainLooper]).
 */
fun installPlayStoreReferrer(
    app: Application,
    referrer: String,
    clickSeconds: Long,
    beginSeconds: Long,
    instant: Boolean
) {
    shadowOf(app.packageManager).run {
        installPackage(PackageInfo().apply { packageName = REFERRER_SERVICE.packageName; longVersionCode = 80837300 })
        addServiceIfNotPresent(REFERRER_SERVICE)
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        addIntentFilterForService(REFERRER_SERVICE, IntentFilter(action))
    }
    val service = object : IGetInstallReferrerService.Stub() {
        // Every request gets the same answer, whatever it asks.
        override fun c(request: Bundle?) = Bundle().apply {
            putString("install_referrer", referrer)
            putLong("referrer_click_timestamp_seconds", clickSeconds)
            putLong("install_begin_timestamp_seconds", beginSeconds)
            putBoolean("google_play_instant", instant)
        }
    }
    // Binding REFERRER_SERVICE now hands back this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, service)
}

/**
 * Runs pending main-looper tasks, such as service connection callbacks.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()
