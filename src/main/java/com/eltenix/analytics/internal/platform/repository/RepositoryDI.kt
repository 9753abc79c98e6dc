/*
 * Builds each platform repository from the one Context on first access and keeps it for later
 * reads. PUBLICATION mode takes no lock: threads racing on a first read may each run the
 * initializer. Every caller still gets the single value that was stored first, so a constructor
 * here may run more than once under contention.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.LazyThreadSafetyMode

internal class RepositoryDI(val context: Context) {
    internal val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(AndroidApplication(context))
    }

    internal val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // DeviceRepository gets its own fresh AndroidConstants and ElteNixUdid instances, which no
        // other repository shares.
        DeviceRepository(AndroidConstants(), AndroidContextAPI(context), ElteNixUdid())
    }

    internal val googleApiRepository: GoogleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context)
    }

    internal val playServiceRepository: PlayServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(ReferrerClient(context))
    }

    internal val huaweiApiRepository: HuaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context)
    }
}
