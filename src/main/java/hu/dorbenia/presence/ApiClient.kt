/*
 * Sends one JSON request to the portal base URL and returns the parsed body, or throws
 * ApiException carrying the server's "error" field or a fallback message that includes the status.
 * Authenticated calls attach the web view's cookies, the overridden or stored bearer token and,
 * when DeviceHealth offers one, a device-state snapshot header. Contact time and the snapshot's
 * acknowledgement are recorded only after a 2xx response parses, so a failed call leaves the
 * snapshot pending for the next request. The connection is disconnected in the finally block on
 * every path.
 */
package hu.dorbenia.presence

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    const val BASE_URL = "https://app.presence-portal.example"

    fun request(
        context: Context,
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = true,
        tokenOverride: String? = null,
    ): JSONObject {
        // The path is appended as is, so it must start with "/", as in "/api/mobile/health".
        val connection = URL("$BASE_URL$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            // Reuses the cookies stored by the WebView CookieManager for the base URL, so the web
            // session applies to these calls too.
            CookieManager.getInstance().getCookie(BASE_URL)?.let {
                connection.setRequestProperty("Cookie", it)
            }
            if (authenticated) {
                (tokenOverride ?: AppPrefs.token(context))?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
            }
            // The health endpoint forces a snapshot; any error while building it is swallowed so
            // it never blocks the request.
            val deviceState = if (authenticated) {
                try {
                    DeviceHealth.pending(context, force = path == "/api/mobile/health")
                } catch (_: Exception) {
                    null
                }
            } else null
            deviceState?.let { connection.setRequestProperty("X-Dorbenia-Device-State", it) }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Opening the output stream sends the request headers, so every header must
                // already be set above this point.
                connection.outputStream.use { stream ->
                    stream.write(it.toString().toByteArray())
                }
            }

            val status = connection.responseCode
            // errorStream can be null; the safe calls and orEmpty turn that into "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // A non-JSON error body gives null here, so a 502 with an HTML page falls back to
                // the status message.
                val error = runCatching { JSONObject(text).optString("error") }.getOrDefault(null)
                throw ApiException(status, if (error.isNullOrBlank()) "Szerverhiba ($status)" else error)
            }
            // An empty 2xx body becomes an empty object; non-JSON text throws before contact is
            // recorded.
            val response = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (authenticated) DeviceHealth.contacted(context)
            deviceState?.let { DeviceHealth.acknowledged(context, it) }
            return response
        } finally {
            connection.disconnect()
        }
    }
}
