/*
 * Sends SDK messages to the Android log under one tag at debug, info, warning or error level; the
 * last two take an optional throwable.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

internal object Logger {
    private const val TAG = "ElteNix"

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun warning(msg: String, e: Throwable? = null) {
        Log.w(TAG, msg, e)
    }

    fun error(msg: String, e: Throwable? = null) {
        Log.e(TAG, msg, e)
    }
}
