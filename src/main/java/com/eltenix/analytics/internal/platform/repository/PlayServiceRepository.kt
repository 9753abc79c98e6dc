/*
 * Wraps ReferrerClient so that install referrer setup and teardown report their outcome through
 * listener callbacks instead of throwing. Each start or stop call stores its listener in a field
 * and hands the client the one shared referrerClientListener. That listener routes setup callbacks
 * to the stored start listener and close callbacks to the stored stop listener. A later call
 * replaces the stored listener, so any callback still pending from an earlier connection reaches
 * the newest one.
 */
package com.eltenix.analytics.internal.platform.repository

import android.os.DeadObjectException
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IReferrerClientListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient

internal class PlayServiceRepository(
    private val referrerClient: ReferrerClient
): IPlayServiceRepository {

    private var startInstallReferrerListener: IInstallReferrerStartConnectionListener? = null
    private var stopInstallReferrerListener: IInstallReferrerStopConnectionListener? = null

    override fun startInstallReferrerConnection(
        installReferrerListener: IInstallReferrerStartConnectionListener
    ) {
        try {
            // The listener is stored before the client call, so a callback fired during
            // startConnection still finds it.
            startInstallReferrerListener = installReferrerListener
            referrerClient.startConnection(referrerClientListener)
        } catch (e: SecurityException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.SecurityException)
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. Other
            // Errors are not caught here and propagate to the caller.
            installReferrerListener
                .referrerSetupFinished(InstallReferrerState.NoInstallReferrerImplementation)
        } catch (e: DeadObjectException) {
            installReferrerListener.referrerSetupFinished(InstallReferrerState.DeadObjectException)
        } catch (e: Exception) {
            // Any other exception from startConnection is reported as FeatureNotSupported, the
            // same state the client callback uses.
            installReferrerListener.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }
    }

    override fun stopInstallReferrerConnection(
        installReferrerListener: IInstallReferrerStopConnectionListener
    ) {
        try {
            // The listener is stored before endConnection so the connection-closed callback can
            // reach it.
            stopInstallReferrerListener = installReferrerListener
            referrerClient.endConnection(referrerClientListener)
        } catch (e: NoClassDefFoundError) {
            installReferrerListener.referrerServiceNoDefinition()
        } catch (e: DeadObjectException) {
            // Teardown reports only two failure kinds: a missing class, or referrerObjectNotExist
            // for every other exception.
            installReferrerListener.referrerObjectNotExist()
        } catch (e: Exception) {
            installReferrerListener.referrerObjectNotExist()
        }
    }

    /**
     * This property is declared after the methods but is initialized during construction, so it is
     * already set by the time either method can run.
     */
    private val referrerClientListener = object : IReferrerClientListener {
        override fun onReferrerSetup(
            installReferrer: String,
            googlePlayInstantParam: Boolean,
            installBeginTimestampSeconds: Long,
            referrerClickTimestampSeconds: Long
        ) {
            // Passes the referrer string, the instant-app flag and both timestamps through
            // unchanged inside one InstallReferrerData state.
            startInstallReferrerListener?.referrerSetupFinished(
                InstallReferrerState.InstallReferrerData(
                    installReferrer, googlePlayInstantParam, installBeginTimestampSeconds,
                    referrerClickTimestampSeconds
                )
            )
        }

        override fun onReferrerSetupFail() {
            startInstallReferrerListener
                ?.referrerSetupFinished(InstallReferrerState.ReceiveStateFail)
        }
        override fun onReferrerServiceUnavailable() {
            startInstallReferrerListener
                ?.referrerSetupFinished(InstallReferrerState.ServiceUnavailable)
        }
        override fun onReferrerFeatureNotSupported() {
            startInstallReferrerListener
                ?.referrerSetupFinished(InstallReferrerState.FeatureNotSupported)
        }

        // A disconnect goes to the start listener, because it concerns a connection that setup
        // opened.
        override fun onReferrerServiceDisconnected() {
            startInstallReferrerListener?.referrerServiceDisconnected()
        }

        // Only this callback uses the stop listener; if no stop call has happened yet, the event
        // is dropped.
        override fun onReferrerServiceConnectionClosed() {
            stopInstallReferrerListener?.referrerConnectionClosed()
        }
    }
}
