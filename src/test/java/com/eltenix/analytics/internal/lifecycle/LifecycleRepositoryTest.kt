/*
 * Checks that LifecycleRepository turns activity starts and stops into one foreground call and one
 * background call for each listener.
 */
package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LifecycleRepositoryTest {
    private class Recorder : ILifecycle {
        val calls = mutableListOf<String>()
        override fun onEnterForeground() { calls.add("fg") }
        override fun onEnterBackground() { calls.add("bg") }
    }

    @Test
    fun startedActivitiesTellForegroundAndBackground() {
        val repository = LifecycleRepository(RuntimeEnvironment.getApplication())
        val early = Recorder()
        repository.addLifeCycleListener(early)
        // Two started activities give the early listener a single "fg".
        val first = Robolectric.buildActivity(Activity::class.java).create().start()
        val second = Robolectric.buildActivity(Activity::class.java).create().start()
        val late = Recorder()
        // late is added while the app is already in the foreground, yet it is still told "fg"
        // before its "bg".
        repository.addLifeCycleListener(late)
        // One activity is still started, so there is no "bg" yet; it comes when the last one
        // stops.
        first.stop()
        assertEquals(listOf("fg"), early.calls)
        second.stop()
        assertEquals(listOf("fg", "bg"), early.calls)
        assertEquals(listOf("fg", "bg"), late.calls)
    }
}
