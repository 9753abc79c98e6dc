/*
 * Either the advertising id with its limit-tracking flag, or a failure message instead.
 */
package com.eltenix.analytics.internal.platform

internal sealed class GoogleAdvertisingIdResult {
    data class AdvertisingId(val token: String, val isLimitAdTrackingEnabled: Boolean) : GoogleAdvertisingIdResult()
    data class ExceptionData(val message: String) : GoogleAdvertisingIdResult()
}
