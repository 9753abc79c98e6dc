/*
 * Callback interfaces for the install-referrer flow: one takes a setup state or a disconnect, one
 * reports how stopping a connection ended, and IReferrerClientListener gets one call per outcome
 * from ReferrerClient.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

internal interface IInstallReferrerStartConnectionListener {
    fun referrerSetupFinished(state: InstallReferrerState)
    fun referrerServiceDisconnected()
}

internal interface IInstallReferrerStopConnectionListener {
    fun referrerServiceNoDefinition()
    fun referrerObjectNotExist()
    fun referrerConnectionClosed()
}

internal interface IReferrerClientListener {
    /**
     * Gets the referrer string, the instant flag and both timestamps in seconds, taken from the
     * referrer details on an OK response.
     */
    fun onReferrerSetup(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimestampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )
    fun onReferrerSetupFail()
    fun onReferrerServiceUnavailable()
    fun onReferrerFeatureNotSupported()
    fun onReferrerServiceDisconnected()
    fun onReferrerServiceConnectionClosed()
}
