/*
 * Exposes device facts by forwarding most properties to AndroidConstants, AndroidContextAPI or
 * ElteNixUdid. It also derives screen DPI, diagonal size, resolution text and a device type code
 * from the raw display metrics. Every property is a getter, so each read queries the backing
 * objects again and nothing is cached. deviceType checks platform flags first and falls back to
 * screen size only when none match, so screenInches feeds both the public size and that
 * classification.
 */
package com.eltenix.analytics.internal.platform.repository

import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.android.Resolution
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

internal class DeviceRepository(
    private val androidConstants: AndroidConstants,
    private val androidContextAPI: AndroidContextAPI,
    private val elteNixUdid: ElteNixUdid
    ) : IDeviceRepository {

    override val osKey: String
        get() = ANDROID_OS_KEY

    override val androidId: String
        get() = androidContextAPI.androidId

    override val eltenixUDID: String
        get() = elteNixUdid.customUDID

    override val deviceVersionKey: String
        get() = androidConstants.deviceVersionKey

    override val macAddress: String
        get() = androidContextAPI.macAddress

    override val language: String
        get() = androidContextAPI.locale

    override val timezoneOffset: Int
        get() = androidConstants.timezoneOffset

    override val model: String
        get() = androidConstants.model

    override val manufacturer: String
        get() = androidConstants.manufacturer

    override val userAgent: String
        get() = androidContextAPI.userAgent

    override val ODIN: String
        get() = androidContextAPI.ODIN

    override val isRooted: Boolean
        get() = androidConstants.isRooted

    /**
     * Multiplies the density scale factor by the 160 dpi baseline, so a density of 2.75 gives 440;
     * toInt truncates any fraction.
     */
    override val screenDPI: Int
        get() = (DEFAULT_DENSITY * androidContextAPI.metricsDensity).toInt()

    override val screenInches: Double
        get() {
            val resolution = androidContextAPI.windowServiceScreenResolution
            // Pixels divided by dots per inch gives the physical length of each side, for example
            // 1080 / 420 ≈ 2.57 inches wide.
            val dpx = (resolution.x / androidContextAPI.metricsXDPI).toDouble()
            val dpy = (resolution.y / androidContextAPI.metricsYDPI).toDouble()
            // Takes the diagonal as the hypotenuse of the two sides, for example sides of 2.57 and
            // 5.43 give about 6.01, then keeps two decimals.
            return round(sqrt(dpx.pow(2.0) + dpy.pow(2.0)))
        }

    override val screenResolution: String
        get() {
            val resolution = androidContextAPI.windowServiceScreenResolution
            // Puts the longer side first so the text does not depend on orientation: a 1080 by
            // 2400 screen reads "2400x1080" whether held upright or sideways.
            val result = Resolution(
                max(resolution.x, resolution.y),
                min(resolution.x, resolution.y)
            )
            return "${result.x}x${result.y}"
        }

    override val deviceType: Int
        get() = when {
            // The first matching flag wins, so a simulator is never reported as a watch or TV, and
            // a device with a hinge angle sensor counts as a phone before the TV flag is checked.
            androidContextAPI.isSimulator -> DeviceType.SIMULATOR
            androidContextAPI.isWatch -> DeviceType.WATCH
            androidContextAPI.hasSensorHingeAngle() -> DeviceType.PHONE
            androidContextAPI.isTV -> DeviceType.TV
            else -> deviceByScreen()
        }.type

    private fun deviceByScreen(): DeviceType {
        val inches = screenInches
        return when {
            // A zero diagonal gives UNKNOWN. Each upper bound is inclusive, so exactly 7.0 inches
            // is a PHONE and 7.01 is a TABLET; anything above 20 inches becomes a TV.
            inches == 0.0 -> DeviceType.UNKNOWN
            inches > 0.0 && inches <= 2.0 -> DeviceType.WATCH
            inches > 2.0 && inches <= 7.0 -> DeviceType.PHONE
            inches > 7.0 && inches <= 20.0 -> DeviceType.TABLET
            else -> DeviceType.TV
        }
    }

    // Rounds to two decimal places
    private fun round(value: Double): Double {
        // p is 100, so 6.0137 becomes 601.37, rounds to 601 and divides back to 6.01.
        val p = 10.0.pow(2).toLong()
        return (value * p).roundToLong() / p.toDouble()
    }

    companion object {
        private const val ANDROID_OS_KEY = "Android"
        private const val DEFAULT_DENSITY = 160.0f
    }
}
