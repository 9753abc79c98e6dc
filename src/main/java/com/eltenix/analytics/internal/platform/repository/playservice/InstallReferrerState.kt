/*
 * Models each outcome of an install-referrer request as one sealed type, so a when over it can
 * cover every case without an else branch.
 */
package com.eltenix.analytics.internal.platform.repository.playservice

// Outcome of requesting the install referrer.
internal sealed class InstallReferrerState {

    /**
     * The only success case; it carries the referrer string, the instant-app flag and the two
     * timestamps in seconds.
     */
    data class InstallReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState()

    object ServiceUnavailable : InstallReferrerState()

    object FeatureNotSupported : InstallReferrerState()

    object ReceiveStateFail : InstallReferrerState()

    object NoInstallReferrerImplementation : InstallReferrerState()

    object ServiceDisconnected : InstallReferrerState()

    object BindNotAllowed : InstallReferrerState()

    object ServiceConnectionEnded : InstallReferrerState()

    object SecurityException : InstallReferrerState()

    object DeadObjectException : InstallReferrerState()

}
