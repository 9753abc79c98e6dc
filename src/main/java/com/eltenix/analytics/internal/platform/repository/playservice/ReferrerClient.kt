/*
 * Wraps one Play install referrer client built from the given context. startConnection binds
 * asynchronously, and the library later calls back with a setup response code or a disconnect;
 * each is turned into a single listener call. endConnection unbinds and then reports the closure
 * at once, on the calling thread.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

import android.content.Context
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Turns Google's install referrer client responses into IReferrerClientListener calls.
 */
internal class ReferrerClient(context: Context) {
    /**
     * One client per instance, so startConnection and endConnection act on the same connection.
     */
    private val client = InstallReferrerClient.newBuilder(context).build()

    fun startConnection(listener: IReferrerClientListener) {
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        // Reading the details is a remote call; a RemoteException becomes
                        // onReferrerSetupFail, and the return leaves the callback before
                        // onReferrerSetup can run.
                        val details = try {
                            client.installReferrer
                        } catch (e: RemoteException) {
                            listener.onReferrerSetupFail()
                            return
                        }
                        listener.onReferrerSetup(
                            details.installReferrer, details.googlePlayInstantParam,
                            details.installBeginTimestampSeconds, details.referrerClickTimestampSeconds
                        )
                    }
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> listener.onReferrerServiceUnavailable()
                    // Any other code, such as DEVELOPER_ERROR or SERVICE_DISCONNECTED, falls to
                    // the else branch and is reported as onReferrerSetupFail.
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> listener.onReferrerFeatureNotSupported()
                    else -> listener.onReferrerSetupFail()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                listener.onReferrerServiceDisconnected()
            }
        })
    }

    fun endConnection(listener: IReferrerClientListener) {
        // The listener hears of the closure right after endConnection returns, with no callback
        // from the library.
        client.endConnection()
        listener.onReferrerServiceConnectionClosed()
    }
}
