/*
 * Sends a JSON POST on the calling thread to the default server, or to the address and proxy in
 * the two mutable test fields. Every failure is logged and turned into null, whether it is a bad
 * proxy setting, a timeout, an error status or an answer that is not a JSON object.
 */
package com.eltenix.analytics.internal.backend.repository.api

import com.eltenix.analytics.internal.logger.Logger
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

internal object API {
    private const val DEFAULT_URL = "https://api.analytics.example"
    private const val TIMEOUT_MS = 5000

    /** "host:port" or a URL of an HTTP proxy; "" = none. */
    var TEST_PROXY_URL = ""

    /** Server address used instead of the default one; "" = default. */
    var TEST_CUSTOM_URL = ""

    /** POSTs body as JSON on the calling thread: the answer's JSON object, or null on failure. */
    fun post(path: String, body: JSONObject): JSONObject? {
        return try {
            // Trailing slashes are trimmed and path is appended as given, so a base ending in "/"
            // plus "/config" gets one slash between.
            val url = URL(TEST_CUSTOM_URL.ifEmpty { DEFAULT_URL }.trimEnd('/') + path)
            val connection = (if (TEST_PROXY_URL.isEmpty()) url.openConnection()
            else url.openConnection(proxy())) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = TIMEOUT_MS
                // Both the connect and the read wait up to five seconds.
                connection.readTimeout = TIMEOUT_MS
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // An error status makes inputStream throw, and a non-object body makes JSONObject
                // throw; the catch below turns either into null.
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                // disconnect runs in finally, after a read or a throw alike.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Logger.error("Request to $path failed", e)
            null
        }
    }

    private fun proxy(): Proxy {
        val address = TEST_PROXY_URL.substringAfter("://").trimEnd('/')
        return Proxy(
            Proxy.Type.HTTP,
            InetSocketAddress(
                address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()
            )
        )
    }
}
