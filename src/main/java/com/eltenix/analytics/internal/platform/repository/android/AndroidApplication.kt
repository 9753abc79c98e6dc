/*
 * Reads this app's package name, installer and version from the Android package manager on every
 * property access, without caching. It also reports a fixed engine name and SDK version. Missing
 * or null package details fall back to the companion defaults.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.internal.modues.analytics.SdkConstraints

internal class AndroidApplication(
    private val context: Context
) {
    private fun getPackageManager(): PackageManager = context.packageManager

    val packageName: String
        get() = context.packageName

    val installSource: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getPackageManager().getInstallSourceInfo(context.packageName).initiatingPackageName
                ?: DEFAULT_INSTALL_SOURCE
        } else {
            @Suppress("DEPRECATION")
            getPackageManager().getInstallerPackageName(context.packageName) ?: DEFAULT_INSTALL_SOURCE
        }

    val versionCode: Long
        get() {
            return try {
                // Flags 0 asks for no extra package details; NameNotFoundException yields
                // DEFAULT_VERSION_CODE.
                getPackageManager().getPackageInfo(context.packageName, 0).longVersionCode
            } catch (_: PackageManager.NameNotFoundException) {
                DEFAULT_VERSION_CODE
            }
        }

    val versionName: String
        get() = try {
            // versionName can be null, so the elvis gives the same default as the two catches.
            getPackageManager().getPackageInfo(context.packageName, 0).versionName ?: DEFAULT_VERSION_NAME
        } catch (_: PackageManager.NameNotFoundException) {
            DEFAULT_VERSION_NAME
        } catch (_: IllegalStateException) {
            DEFAULT_VERSION_NAME
        }

    val platformEngine: String
        get() = "Unity"

    val sdkVersionCode: Long
        get() = 1L

    val sdkVersionName: String
        get() = SdkConstraints.sdkVersion

    companion object {
        private const val DEFAULT_VERSION_NAME = ""
        private const val DEFAULT_VERSION_CODE = 0L
        private const val DEFAULT_INSTALL_SOURCE = ""
    }
}
