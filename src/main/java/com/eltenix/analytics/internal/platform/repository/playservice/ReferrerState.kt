package com.eltenix.analytics.internal.platform.repository.playservice

// Outcome of requesting the install referrer.
internal sealed class ReferrerState {

    /**
     * Only the success case carries data. Every failure outcome is a payload-free singleton, so
     * callers can match them by identity.
     */
    data class ReferrerData(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState()

    object ServiceUnavailable : ReferrerState()

    object FeatureNotSupported : ReferrerState()

    object ReceiveStateFail : ReferrerState()

    object NoInstallReferrerImplementation : ReferrerState()

    object ServiceDisconnected : ReferrerState()

    object BindNotAllowed : ReferrerState()

    object ServiceConnectionEnded : ReferrerState()

}
