/*
 * Pulls the "data" field from JSON text; a missing key or unparsable text yields null.
 */
package com.valvovik.one.data

import org.json.JSONObject

object SafeParser {
    fun extractData(response: String): String? {
        return try {
            JSONObject(response).optString("data", null)
        } catch (e: Exception) {
            null
        }
    }
}
