/*
 * Loads one page of a Plex library section on the IO dispatcher and returns the parsed items with
 * the section's total item count. Each Metadata entry goes through
 * MediaRepository.parsePlexMetadataObject, and entries it returns null for are dropped. A blank
 * server address or token returns an empty list and 0 without a request. Any failure returns
 * whatever was collected before it.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchPlexSectionPage(
    serverUrl: String,
    token: String,
    section: PlexSectionInfo,
    sortQuery: String,
    startOffset: Int,
    pageSize: Int,
): Pair<ArrayList<CloudMovie>, Int> = withContext(Dispatchers.IO) {
    val cleanServerUrl = serverUrl.trim().removeSuffix("/")
    val cleanToken = token.trim()
    val movies = ArrayList<CloudMovie>()
    var totalSize = 0

    if (cleanServerUrl.isBlank() || cleanToken.isBlank()) return@withContext Pair(movies, totalSize)

    try {
        // sortQuery is inserted unencoded; with startOffset 50 and pageSize 50 the server is asked
        // for items 50 through 99.
        val url = "$cleanServerUrl/library/sections/${section.key}/all" +
            "?sort=$sortQuery" +
            "&X-Plex-Container-Start=$startOffset" +
            "&X-Plex-Container-Size=$pageSize" +
            "&X-Plex-Token=$cleanToken"

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")

        val response = connection.readTextAndDisconnect()
        val root = JSONObject(response)
        val container = root.optJSONObject("MediaContainer")
        // totalSize counts all pages, not just this one, and stays 0 when the field is missing.
        totalSize = container?.optInt("totalSize", 0) ?: 0
        val array = container?.optJSONArray("Metadata") ?: JSONArray()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val movie = MediaRepository.parsePlexMetadataObject(item, cleanServerUrl, cleanToken, section.title, false)
            if (movie != null) movies.add(movie)
        }
    } catch (error: Throwable) {
        error.printStackTrace()
        DebugLog.add("Plex-Fehler: ${error.javaClass.simpleName} ${error.message?.replace(cleanToken, "***")}")
    }

    Pair(movies, totalSize)
}
