// Stand-in for the SDK maker's Google advertising id reader (com.eltenix.google), which no registry
// serves; the Google Play services it would ask are a device service absent here. It answers
// "not available" unless a test sets `id`.
package com.eltenix.google

import android.content.Context

sealed class AdvertisingData {
    class GoogleAdvertisingId(val token: String, val isLimitAdTrackingEnabled: Boolean) : AdvertisingData()
    class ExceptionData(val message: String) : AdvertisingData()
}

class GoogleAdvertising(context: Context) {
    fun getAdvertisingId(): AdvertisingData = id ?: AdvertisingData.ExceptionData("not available")

    companion object {
        var id: AdvertisingData.GoogleAdvertisingId? = null
    }
}
