/*
 * Sends a JSON POST to a path on the saved account's server with its Bearer token, and turns any
 * non-2xx status into PlatformRequestException carrying the status and the server's error text;
 * the connection is disconnected on every way out.
 */
package com.cyrator.bot

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PlatformRequestException(val status: Int, message: String?) : Exception(message)

/** POSTs [body] to the account's server as it; a non-2xx answer throws PlatformRequestException. */
fun postAsAccount(account: JSONObject, path: String, body: JSONObject) {
    val connection = URL(account.getString("server") + path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${account.getString("token")}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        if (status !in 200..299) {
            val answer = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
            // The message is null when there is no error body, the body isn't JSON, or it has no
            // "error" string; e.g. 401 with {"error":"x"} gives status 401 and message x.
            val error = answer?.let { runCatching { JSONObject(it).getString("error") }.getOrNull() }
            throw PlatformRequestException(status, error)
        }
    } finally {
        connection.disconnect()
    }
}
