/*
 * Device facts the SDK reads: identifiers, OS version, language, time zone offset, model, root
 * state and screen metrics, with deviceType given as an integer.
 */
package com.eltenix.analytics.internal.platform.repository

internal interface IDeviceRepository {
    val osKey: String
    val androidId: String
    val eltenixUDID: String
    val deviceVersionKey: String
    val macAddress: String
    val language: String
    val timezoneOffset: Int
    val model: String
    val manufacturer: String
    val userAgent: String
    val ODIN: String
    val isRooted: Boolean
    val screenDPI: Int
    val screenInches: Double
    val screenResolution: String
    val deviceType: Int
}
