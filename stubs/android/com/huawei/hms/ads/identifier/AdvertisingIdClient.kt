// Stand-in for Huawei's ads identifier client: throws "not available" unless a test sets `info`.
package com.huawei.hms.ads.identifier

import android.content.Context
import java.io.IOException

class AdvertisingIdClient {
    class Info(val id: String)

    companion object {
        var info: Info? = null

        fun getAdvertisingIdInfo(context: Context): Info = info ?: throw IOException("not available")
    }
}
