package com.solsabex.sdk.android

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, run against a back-end stand-in that is already running:
 * mvn test -Dtest=TrackerExample -Dbackend.url=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class TrackerExample {
    @Test
    fun run() {
        val backend = System.getProperty("backend.url", "http://127.0.0.1:8080")
        AnalyticsBuilder.apiUrl = "$backend/api/trace/request"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tracker = AnalyticsBuilder.build(activity, "example-app")
        println("login: " + tracker.login("player-1", "platform-1"))
        println("charge: " + tracker.charge("order-1", "USD", 199, "gems"))
        println("logout: " + tracker.logout())
        Thread.sleep(2000)
    }
}
