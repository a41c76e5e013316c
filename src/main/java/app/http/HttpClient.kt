/*
 * Sends one blocking JSON POST and returns the reply body as text. Connect and read each time out
 * after 10 seconds. Any exception is logged and becomes an empty string, including an error
 * status, whose reply stream throws. Callers therefore see a failure only as "".
 */
package app.http

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object HttpClient {
    /**
     * POSTs the JSON body and returns the reply body, or "" on any failure.
     */
    fun post(url: String, params: JSONObject): String {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray encodes as UTF-8, matching the charset named in the header.
            connection.outputStream.use { it.write(params.toString().toByteArray()) }
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e("huaweiBranchHttp", "post to $url failed: $e")
            ""
        }
    }
}
