/*
 * Yields the advertising id, or a failure message, as one result.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult

internal interface IGoogleApiRepository {
    val advertisingId: GoogleAdvertisingIdResult
}
