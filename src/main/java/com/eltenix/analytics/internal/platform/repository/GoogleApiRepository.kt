/*
 * Fetches the advertising identifier through GoogleAdvertising and maps the result onto the
 * analytics module's own GoogleAdvertisingIdResult. A successful result carries the token and the
 * limit-ad-tracking flag, and a failure carries only its message.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.GoogleAdvertisingIdResult
import com.eltenix.google.AdvertisingData
import com.eltenix.google.GoogleAdvertising

internal class GoogleApiRepository(
    private val context: Context,
) : IGoogleApiRepository {

    override val advertisingId: GoogleAdvertisingIdResult
        get() {
            // A new GoogleAdvertising is built and queried on every read of advertisingId.
            return when (val result = GoogleAdvertising(context).getAdvertisingId()) {
                is AdvertisingData.GoogleAdvertisingId -> GoogleAdvertisingIdResult.AdvertisingId(
                    result.token,
                    result.isLimitAdTrackingEnabled
                )
                is AdvertisingData.ExceptionData -> GoogleAdvertisingIdResult.ExceptionData(result.message)
            }
        }
}
