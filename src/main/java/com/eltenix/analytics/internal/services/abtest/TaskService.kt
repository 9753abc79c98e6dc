package com.eltenix.analytics.internal.services.abtest

import com.eltenix.analytics.internal.queue.QueueManager
import java.util.Timer
import java.util.TimerTask

internal interface ITaskService {
    fun getActivationTask(): ITask
    fun getConfigTask(): ITask
}

/** A one-shot timer of [holdUpTime] seconds. */
internal interface ITask {
    var holdUpTime: Double
    fun launchTask(block: () -> Unit)
    fun isTimeoutValid(): Boolean
    fun stopTask()
}

internal class TaskService : ITaskService {
    /**
     * Hold-up times are read from the companion when the service is built. Later changes to them
     * reach only new services.
     */
    private val activationTask: ITask = Task(activationHoldUpTime)
    private val configTask: ITask = Task(configHoldUpTime)

    override fun getActivationTask() = activationTask

    override fun getConfigTask() = configTask

    companion object {
        /** Hold-up times (seconds) a new TaskService starts with. */
        var configHoldUpTime = 10.0
        var activationHoldUpTime = 10.0
    }
}

/**
 * The block runs on the incoming queue, and the task counts as running until it does, so queued
 * work never sees an expired task whose block is still to come.
 */
private class Task(override var holdUpTime: Double) : ITask {
    @Volatile
    private var timer: Timer? = null

    override fun launchTask(block: () -> Unit) {
        // Relaunching drops the pending block, so only the newest block can run.
        stopTask()
        val t = Timer(true)
        timer = t
        t.schedule(object : TimerTask() {
            override fun run() {
                QueueManager.runIncoming {
                    // The task may have been stopped or relaunched between the timer firing and
                    // the queue running this. The identity check drops such a stale block.
                    if (timer === t) {
                        timer = null
                        block()
                    }
                }
                // Ends the timer's daemon thread after its single run.
                t.cancel()
            }
        }, (holdUpTime * 1000).toLong())
    }

    /**
     * True from launch until the block starts on the queue or stopTask runs.
     */
    override fun isTimeoutValid() = timer != null

    override fun stopTask() {
        timer?.cancel()
        timer = null
    }
}
