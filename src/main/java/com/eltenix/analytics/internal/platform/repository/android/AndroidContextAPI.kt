/*
 * Gives raw device values from the Android context, system properties and Build fields. None is
 * cached, so each read asks the system again. Lookups that can fail fall back to an empty string,
 * the ODIN hash is built from androidId, and uiModeType feeds the watch and TV checks.
 */
package com.eltenix.analytics.internal.platform.repository.android

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/**
 * Reads identifiers, locale and display metrics through the context on every access.
 */
internal class AndroidContextAPI(private val context: Context) {

    /**
     * An empty string is returned when the secure setting gives null.
     */
    val androidId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    // Empty where the system hides the wlan0 hardware address from apps.
    val macAddress: String
        get() = runCatching {
            // Each byte becomes two uppercase hex digits joined by colons, so bytes 0x02 and 0xAB
            // give 02:AB; any exception from the lookup also yields an empty string.
            NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { "%02X".format(it) }
        }.getOrNull() ?: ""

    val locale: String
        get() = Locale.getDefault().language

    val userAgent: String
        get() = System.getProperty("http.agent") ?: ""

    // SHA-1 hex of the Android id.
    val ODIN: String
        get() = MessageDigest.getInstance("SHA-1").digest(androidId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The display density scale, for example 2.0 for a 320 dpi screen against the 160 dpi
     * baseline.
     */
    val metricsDensity: Float
        get() = context.resources.displayMetrics.density

    /**
     * Physical pixels per inch along x; metricsYDPI below gives the same along y.
     */
    val metricsXDPI: Float
        get() = context.resources.displayMetrics.xdpi

    val metricsYDPI: Float
        get() = context.resources.displayMetrics.ydpi

    // Full size of the default display in pixels, system bars included.
    val windowServiceScreenResolution: Resolution
        get() {
            val size = Point()
            // defaultDisplay is deprecated, hence the suppression; getRealSize fills size in
            // place.
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
            return Resolution(size.x, size.y)
        }

    /**
     * A single match among these Build markers is enough to count the device as a simulator.
     */
    val isSimulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for")

    val isWatch: Boolean
        get() = uiModeType == Configuration.UI_MODE_TYPE_WATCH

    val isTV: Boolean
        get() = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * True when the device reports a hinge angle sensor, as foldables do.
     */
    fun hasSensorHingeAngle(): Boolean =
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) != null

    /**
     * uiMode masked to its type bits, so night mode bits do not affect the watch and TV
     * comparisons.
     */
    private val uiModeType: Int
        get() = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
}
