package com.solsabex.sdk.android

import android.app.Activity
import com.eltenix.analytics.external.ElteNix
import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.events.people.PeopleParameterString
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, run against a back-end stand-in that is already running:
 * mvn test -Dtest=SdkExample -Dbackend.url=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val backend = System.getProperty("backend.url", "http://127.0.0.1:8080")

        // Tracker SDK
        AnalyticsBuilder.apiUrl = "$backend/api/trace/request"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tracker = AnalyticsBuilder.build(activity, "example-app")
        println("login: " + tracker.login("player-1", "platform-1"))
        println("charge: " + tracker.charge("order-1", "USD", 199, "gems"))
        println("logout: " + tracker.logout())

        // Analytics SDK
        // An installed app has an install source; Robolectric's app has none unless given one.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val received = CountDownLatch(1)
        val changed = CountDownLatch(1)
        ElteNix.analytics.setCustomUrl(backend)
        ElteNix.initialize(app, "example-app", object : DTDRemoteConfigListener {
            override fun onReceived(result: DTDRemoteConfigReceiveResult) {
                println("remote config received: $result")
                received.countDown()
            }
            override fun onPrepareToChange() = println("remote config about to change")
            override fun onChanged(result: DTDRemoteConfigChangeResult, error: Exception?) {
                println("remote config changed: $result")
                changed.countDown()
            }
        })
        Robolectric.buildActivity(Activity::class.java).setup()
        // An event that comes before the remote config can't trigger an experiment.
        received.await(15, TimeUnit.SECONDS)
        ElteNix.analytics.setUserId("player-1")
        ElteNix.analytics.setCurrentLevel(2)
        ElteNix.analytics.tutorial(1)
        ElteNix.analytics.currencyAccrual("gold", 100, "quest", DTDAccrualType.Earned)
        ElteNix.people.setValue("setValue", "nickname", PeopleParameterString("hero"))
        ElteNix.analytics.customEvent("shop", mapOf("item" to "sword"))
        changed.await(15, TimeUnit.SECONDS)
        ElteNix.getConfig { println("remote config: $it") }
        ElteNix.tryStartInvolvedExperiment()
        ElteNix.realCurrencyPayment("order-2", 1.99, "gems", "USD")
        ElteNix.analytics.sendBufferedEvents()
        val done = CountDownLatch(1)
        ElteNix.analytics.getSDKVersion { done.countDown() }
        done.await(15, TimeUnit.SECONDS)
        Thread.sleep(1000)
    }
}
