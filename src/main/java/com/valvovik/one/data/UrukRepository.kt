/*
 * Runs on the IO dispatcher, sends one request built from the code, and maps the JSON reply into a
 * UrukAccount with nested UrukStats. An empty URL, an HTTP error, an unparsable body or a missing
 * required field each throw inside runCatching.
 */
package com.valvovik.one.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Turns an activation code into the Xtream account behind it, through the activation service at
 * AppConfig.API_URL. Every failure comes back as a Result.failure with a message to show.
 */
class UrukRepository {

    private val client = OkHttpClient()

    suspend fun getUrukAccount(code: String): Result<UrukAccount> = withContext(Dispatchers.IO) {
        runCatching {
            val url = AppConfig.generateSimpleUrl(code)
            if (url.isEmpty()) error("Activation service is not configured")
            // The body is read before the status check, so an error response can still supply its
            // message.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                    // A body that is not JSON or has no message falls back to the status, for
                    // example "HTTP 404".
                    error(if (message.isNullOrBlank()) "HTTP ${response.code}" else message)
                }
                val json = JSONObject(body)
                // Missing stats give zero counts and empty text, while a missing server, username
                // or password throws.
                val stats = json.optJSONObject("stats") ?: JSONObject()
                UrukAccount(
                    server = json.getString("server"),
                    username = json.getString("username"),
                    password = json.getString("password"),
                    expire_date = json.optString("expire_date"),
                    stats = UrukStats(
                        total_uses = stats.optInt("total_uses"),
                        unique_users = stats.optInt("unique_users"),
                        last_use = stats.optString("last_use")
                    )
                )
            }
        }
    }
}
