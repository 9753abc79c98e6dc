/*
 * Reports whether the device looks rooted by combining three separate checks: a build tag check, a
 * scan of fixed su file locations, and running which su and reading its output. isDeviceRooted
 * runs them in order, stops at the first positive one, and treats any exception that escapes them
 * as not rooted.
 */
package com.eltenix.analytics.internal.platform.repository.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader

internal class Root {

    companion object {

        fun isDeviceRooted(): Boolean {
            try {
                // Short-circuits, so the child process in checkRootMethod3 starts only when both
                // the tag check and the file scan return false.
                return checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached when no check reports root, or when one throws; a failure counts as not
            // rooted.
            return false
        }

        // Build signed with test keys
        private fun checkRootMethod1(): Boolean {
            val buildTags = Build.TAGS
            return null != buildTags && buildTags.contains("test-keys")
        }

        // Any known su binary location exists
        private fun checkRootMethod2(): Boolean {
            var res = false
            try {
                val paths = arrayOf("/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su")
                for (path in paths) {
                    // The loop does not stop at a hit, so the result is true if any one of the
                    // paths exists.
                    if (File(path).exists()) res = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return res
        }

        // "which su" can be executed
        private fun checkRootMethod3(): Boolean {
            val list: MutableList<String> = ArrayList()
            val execResult = try {
                Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            } catch (e: Exception) {
                // If which cannot be started, for example because that binary is absent, this
                // check reports false instead of throwing.
                return false
            }
            try {
                BufferedReader(InputStreamReader(execResult.inputStream)).use { stdInput ->
                    var s: String?
                    while (stdInput.readLine().also { s = it } != null) {
                        list.add(s!!)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Destroys the child process whether reading succeeded or failed.
                execResult.destroy()
            }
            // which prints the path of su only when it finds one
            return list.isNotEmpty()
        }
    }
}
