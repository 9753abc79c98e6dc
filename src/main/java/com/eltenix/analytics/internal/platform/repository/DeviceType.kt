/*
 * Device kinds, each with an integer code; UNKNOWN is 0.
 */
package com.eltenix.analytics.internal.platform.repository

internal enum class DeviceType(val type: Int) {
    UNKNOWN(0), PHONE(1), TABLET(2), TV(3), WATCH(4), SIMULATOR(5)
}
