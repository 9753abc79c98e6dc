package com.eltenix.analytics.internal.queue

import java.util.concurrent.Executors

/** One background thread for all SDK work, so blocks run one at a time in the order given. */
internal object QueueManager {
    /**
     * A daemon thread does not keep the JVM alive, so blocks still queued at exit may never run.
     */
    private val incoming = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ElteNix-incoming").apply { isDaemon = true }
    }

    /**
     * Returns at once; the block runs later on the queue thread.
     */
    fun runIncoming(block: () -> Unit) {
        incoming.execute(block)
    }
}
