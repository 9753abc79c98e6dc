// Stand-in for Google's Play Install Referrer client: the service is unavailable unless a test sets `details`.
package com.android.installreferrer.api

import android.content.Context

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val googlePlayInstantParam: Boolean
)

class InstallReferrerClient private constructor() {
    val installReferrer: ReferrerDetails
        get() = details ?: throw IllegalStateException("not connected")

    fun startConnection(listener: InstallReferrerStateListener) = listener.onInstallReferrerSetupFinished(
        if (details != null) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
    )

    fun endConnection() {}

    class Builder(context: Context) {
        fun build() = InstallReferrerClient()
    }

    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
    }

    companion object {
        var details: ReferrerDetails? = null

        fun newBuilder(context: Context) = Builder(context)
    }
}
