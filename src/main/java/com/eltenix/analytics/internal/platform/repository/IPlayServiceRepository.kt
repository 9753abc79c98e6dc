/*
 * Opens and closes the install referrer connection; each call takes its own listener type, one for
 * the start and one for the stop.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener

internal interface IPlayServiceRepository {
    fun startInstallReferrerConnection(installReferrerListener: IInstallReferrerStartConnectionListener)
    fun stopInstallReferrerConnection(installReferrerListener: IInstallReferrerStopConnectionListener)
}
