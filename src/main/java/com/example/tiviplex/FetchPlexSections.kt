/*
 * Lists the Plex library sections on the IO dispatcher and keeps only the video libraries as
 * PlexSectionInfo entries. It reads the Directory array from MediaContainer and filters it entry
 * by entry. A blank server address or token returns an empty list without a request. Any failure
 * returns the sections collected before it.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchPlexSections(
    serverUrl: String,
    token: String,
): ArrayList<PlexSectionInfo> = withContext(Dispatchers.IO) {
    val cleanServerUrl = serverUrl.trim().removeSuffix("/")
    val cleanToken = token.trim()
    val sections = ArrayList<PlexSectionInfo>()

    if (cleanServerUrl.isBlank() || cleanToken.isBlank()) return@withContext sections

    try {
        val url = "$cleanServerUrl/library/sections?X-Plex-Token=$cleanToken"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.setRequestProperty("Accept", "application/json")

        val response = connection.readTextAndDisconnect()
        val root = JSONObject(response)
        val container = root.optJSONObject("MediaContainer")
        val array = container?.optJSONArray("Directory") ?: JSONArray()

        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // Entries with an empty key are skipped below, because the key is the path segment
            // that fetchPlexSectionPage puts into its request URL.
            val key = obj.optString("key", "")
            val title = obj.optString("title", "Mediathek")
            val type = obj.optString("type", "")

            // Nur Video-Bibliotheken übernehmen: Filme = type "movie", Serien = type "show".
            // Musik, Fotos und andere Bibliotheken werden ignoriert.
            if (key.isNotEmpty() && (type == "movie" || type == "show")) {
                sections.add(PlexSectionInfo(key = key, title = title, type = type))
            }
        }
    } catch (error: Throwable) {
        error.printStackTrace()
        // The token is replaced by "***" in the logged message so that it does not reach the debug
        // log.
        DebugLog.add("Plex-Fehler: ${error.javaClass.simpleName} ${error.message?.replace(cleanToken, "***")}")
    }

    sections
}
