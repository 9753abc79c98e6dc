/*
 * Holds the SDK version string that getSDKVersion reports.
 */
package com.eltenix.analytics.internal.modues.analytics

internal object SdkConstraints {
    const val sdkVersion = "1.0.0"
}
