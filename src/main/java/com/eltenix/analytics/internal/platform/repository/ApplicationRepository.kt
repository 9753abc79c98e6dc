package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication

/**
 * The host app's data as the SDK reports it; each property reads through on access.
 */
internal class ApplicationRepository(private val androidApplication: AndroidApplication) {
    /**
     * Nothing is cached, so a change in AndroidApplication shows on the next read. appVersion is
     * the version name; versionCode is the number.
     */
    val appVersion: String get() = androidApplication.versionName
    val packageName: String get() = androidApplication.packageName
    val installSource: String get() = androidApplication.installSource
    val versionCode: Long get() = androidApplication.versionCode
    val platformEngine: String get() = androidApplication.platformEngine
    val sdkVersionCode: Long get() = androidApplication.sdkVersionCode
    val sdkVersionName: String get() = androidApplication.sdkVersionName
}
