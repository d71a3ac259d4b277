/*
 * Loads the Plex server's continue-watching hub and turns every metadata entry of every hub into a
 * CloudMovie through MediaRepository.parsePlexMetadataObject, labelled "Weiterschauen". Blank
 * server or token input returns an empty list without a request. On any failure, the items parsed
 * so far are still returned and the error is logged with the token masked.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchPlexContinueWatching(
    serverUrl: String,
    token: String
): ArrayList<CloudMovie> = withContext(Dispatchers.IO) {
    val cleanServer = serverUrl.trim().removeSuffix("/")
    val cleanToken = token.trim()
    val itemsList = ArrayList<CloudMovie>()

    if (cleanServer.isBlank() || cleanToken.isBlank()) {
        return@withContext itemsList
    }

    try {
        val continueWatchingUrl = "${cleanServer}/hubs/continueWatching?X-Plex-Token=${cleanToken}"

        val conn = URL(continueWatchingUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.setRequestProperty("Accept", "application/json")

        val body = conn.readTextAndDisconnect()
        val jsonResponse = JSONObject(body)
        val mediaContainer = jsonResponse.optJSONObject("MediaContainer")
        // A missing MediaContainer or Hub falls back to an empty array, which gives an empty
        // result rather than an exception.
        val hubArray = mediaContainer?.optJSONArray("Hub") ?: JSONArray()


        for (i in 0 until hubArray.length()) {
            val hubObj = hubArray.optJSONObject(i) ?: continue
            val metadataArray = hubObj.optJSONArray("Metadata") ?: continue

            for (j in 0 until metadataArray.length()) {
                val metadataObj = metadataArray.optJSONObject(j) ?: continue
                // Entries the parser returns as null are dropped, and the rest keep their
                // hub-then-entry order.
                val parsedItem = MediaRepository.parsePlexMetadataObject(
                    metadataObj,
                    cleanServer,
                    cleanToken,
                    "Weiterschauen",
                    true
                )
                if (parsedItem != null) {
                    itemsList.add(parsedItem)
                }
            }
        }

    } catch (e: Throwable) {
        // Die Fehlermeldung kann die URL samt Token enthalten → Token ausblenden
        DebugLog.add("Plex-Fehler: ${e.javaClass.simpleName} ${e.message?.replace(cleanToken, "***")}")
    }

    itemsList
}
