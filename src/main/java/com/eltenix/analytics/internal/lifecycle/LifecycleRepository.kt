package com.eltenix.analytics.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface ILifecycle {
    fun onEnterForeground()
    fun onEnterBackground()
}

interface ILifecycleRepository {
    fun addLifeCycleListener(listener: ILifecycle)
}

/**
 * The app is in the foreground while at least one of its activities is started. Callbacks come on
 * the main thread.
 */
internal class LifecycleRepository(application: Application) : ILifecycleRepository,
    Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<ILifecycle>()
    /**
     * Counts activities started and not yet stopped; 0 means the app is in the background.
     */
    private var startedActivities = 0
    /** An activity stopped to be recreated for a configuration change: its new instance keeps its count. */
    private var recreating = false

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    /** A listener added while an activity is started hears of the foreground at once. */
    override fun addLifeCycleListener(listener: ILifecycle) {
        listeners.add(listener)
        if (startedActivities > 0) listener.onEnterForeground()
    }

    override fun onActivityStarted(activity: Activity) {
        // The recreated instance's start pairs with the stop that set recreating, so the count is
        // left alone. Example: A stops for rotation and the count stays 1; the new A starts and
        // the count is still 1.
        if (recreating) recreating = false
        else if (++startedActivities == 1) listeners.forEach { it.onEnterForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with no counted start is ignored, so the count never goes below zero and no stray
        // background is reported.
        if (startedActivities == 0) return
        // A configuration-change stop keeps the count, so a rotation never fires background then
        // foreground.
        if (activity.isChangingConfigurations) recreating = true
        else if (--startedActivities == 0) listeners.forEach { it.onEnterBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
