/*
 * Asks plex.tv for the state of one PIN and returns its auth token once one is present, or null if
 * no token is set yet or on any error.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun checkPlexPin(pinId: String, clientId: String): String? = withContext(kotlinx.coroutines.Dispatchers.IO) {
    try {
        val pinUrl = "https://plex.tv/api/v2/pins/$pinId"
        val pinConn = URL(pinUrl).openConnection() as HttpURLConnection
        pinConn.requestMethod = "GET"
        pinConn.connectTimeout = 8000
        pinConn.readTimeout = 8000
        pinConn.setRequestProperty("Accept", "application/json")
        pinConn.setRequestProperty("X-Plex-Product", "TiviPlex")
        pinConn.setRequestProperty("X-Plex-Client-Identifier", clientId)

        val pinBody = pinConn.readTextAndDisconnect()
        val pinJson = JSONObject(pinBody)

        val token = pinJson.optString("authToken", "")
        // A missing token gives an empty string, and a JSON null comes back from org.json as the
        // text "null", so both cases are turned into null here.
        return@withContext token.takeIf { it.isNotBlank() && it != "null" }
    } catch (e: Throwable) {
        null
    }
}
