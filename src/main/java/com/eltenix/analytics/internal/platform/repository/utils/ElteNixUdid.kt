package com.eltenix.analytics.internal.platform.repository.utils

import java.util.UUID

/**
 * Holds no state; keeping the first value is the caller's job.
 */
internal class ElteNixUdid {
    // A new random UUID on every read: the SDK stores the first one it takes.
    val customUDID: String
        get() = UUID.randomUUID().toString()
}
