package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.logger.Logger

internal object Validator {
    /** The active project config; the project service replaces it when one is received. */
    var configEntry: ConfigEntry = ConfigEntry.setDefaultConfiguration()

    /** True when the config excludes this name of the code, or the whole code (empty list). */
    fun isExcluded(code: String, name: Any?): Boolean {
        // A code absent from `exclude` is never excluded.
        val names = configEntry.exclude[code] ?: return false
        // The name is compared as text, so a number 5 matches "5".
        val excluded = names.isEmpty() || name?.toString() in names
        if (excluded) Logger.debug("Event [$code] ${name ?: ""} is excluded by the project config")
        return excluded
    }

    fun <T : Comparable<T>> inInterval(
        method: String, argName: String, value: T, min: T, max: T
    ): Boolean {
        // Both bounds are inclusive.
        if (value in min..max) return true
        Logger.error("In the $method method: $argName must be within [$min..$max], it is $value")
        return false
    }
}
