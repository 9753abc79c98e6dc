package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient

internal class HuaweiApiRepository(private val context: Context) {
    /** Null when Huawei's identifier service gives no id (it throws then). */
    val advertisingId: String?
        get() = try {
            // Nothing is cached; each read queries the identifier service again.
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            null
        }
}
