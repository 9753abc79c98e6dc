/*
 * Reads device facts from static Android sources on each access: the OS release, model and
 * manufacturer from Build, and the root check from Root.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.os.Build
import com.eltenix.analytics.internal.platform.repository.utils.Root
import java.util.TimeZone

internal class AndroidConstants {
    val deviceVersionKey: String
        get() = Build.VERSION.RELEASE

    // Offset of the default time zone from UTC now, in seconds.
    val timezoneOffset: Int
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000

    val model: String
        get() = Build.MODEL

    val manufacturer: String
        get() = Build.MANUFACTURER

    val isRooted: Boolean
        get() = Root.isDeviceRooted()
}
