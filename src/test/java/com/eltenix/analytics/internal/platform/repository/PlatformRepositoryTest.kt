/*
 * Checks DeviceRepository's screen metrics and device type under Robolectric display settings. It
 * also checks PlayServiceRepository's install referrer results in three cases: no Play Store, a
 * working referrer service, and a service that cannot be bound.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.external.idleMainLooper
import com.eltenix.analytics.external.REFERRER_SERVICE
import com.eltenix.analytics.external.installPlayStoreReferrer
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStartConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.IInstallReferrerStopConnectionListener
import com.eltenix.analytics.internal.platform.repository.playservice.InstallReferrerState
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class PlatformRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * xhdpi is 320 dpi, twice the dp size, so the screen is 720x1280 px: sqrt(720² + 1280²) / 320
     * ≈ 4.59 inches.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun screenMetricsAndDeviceTypeComeFromTheDisplay() {
        val device = DeviceRepository(AndroidConstants(), AndroidContextAPI(app), ElteNixUdid())
        assertEquals(320, device.screenDPI)
        assertEquals(4.59, device.screenInches, 0.0)
        // The 1280-pixel side is written first.
        assertEquals("1280x720", device.screenResolution)
        assertEquals(DeviceType.PHONE.type, device.deviceType)
        // 2560x1600 px at 320 dpi: 9.43 inches
        shadowOf(ShadowDisplay.getDefaultDisplay()).run { setRealWidth(2560); setRealHeight(1600) }
        assertEquals(DeviceType.TABLET.type, device.deviceType)
        // Adding the television qualifier makes the type TV, whatever the size.
        RuntimeEnvironment.setQualifiers("+television")
        assertEquals(DeviceType.TV.type, device.deviceType)
    }

    @Test
    fun referrerOutcomesReachTheStartAndStopListeners() {
        val states = mutableListOf<InstallReferrerState>()
        var closed = 0
        // Every setup outcome is appended to states, and closed counts reported closings.
        val start = object : IInstallReferrerStartConnectionListener {
            override fun referrerSetupFinished(state: InstallReferrerState) { states += state }
            override fun referrerServiceDisconnected() {}
        }
        val stop = object : IInstallReferrerStopConnectionListener {
            override fun referrerServiceNoDefinition() {}
            override fun referrerObjectNotExist() {}
            override fun referrerConnectionClosed() { closed++ }
        }
        // No Play Store: Google's client answers that the feature is not supported.
        PlayServiceRepository(ReferrerClient(app)).startInstallReferrerConnection(start)
        // The click time is 11, the install begin is 22, and instant is true.
        installPlayStoreReferrer(app, "utm_source=x", 11, 22, true)
        val playService = PlayServiceRepository(ReferrerClient(app))
        playService.startInstallReferrerConnection(start)
        // Running the main looper delivers the connection, so the referrer data reaches the start
        // listener.
        idleMainLooper()
        playService.stopInstallReferrerConnection(stop)
        // With the service unbindable, a new connection attempt ends in ServiceUnavailable.
        shadowOf(app).declareComponentUnbindable(REFERRER_SERVICE)
        PlayServiceRepository(ReferrerClient(app)).startInstallReferrerConnection(start)
        // 22 and 11 appear here in the reverse of their order in the install call.
        val data = InstallReferrerState.InstallReferrerData("utm_source=x", true, 22, 11)
        assertEquals(
            listOf(InstallReferrerState.FeatureNotSupported, data, InstallReferrerState.ServiceUnavailable), states
        )
        // Only the stop of the connected repository reports a closed connection.
        assertEquals(1, closed)
    }
}
