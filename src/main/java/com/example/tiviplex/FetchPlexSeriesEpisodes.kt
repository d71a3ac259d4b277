/*
 * Fetches every episode of a Plex show in one allLeaves request and groups them into a map keyed
 * by season number. Each Metadata entry becomes a SeriesEpisode with stream URL, thumbnail,
 * progress and watched flag, and entries without a playable part are dropped. The LinkedHashMap
 * keeps seasons in the order their first episode appears, and each season keeps its episodes in
 * response order. Blank inputs return an empty map without a request, and a failure returns the
 * seasons built so far.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchPlexSeriesEpisodes(
    serverUrl: String,
    token: String,
    showRatingKey: String,
): LinkedHashMap<Int, MutableList<SeriesEpisode>> = withContext(Dispatchers.IO) {
    val cleanServerUrl = serverUrl.trim().removeSuffix("/")
    val cleanToken = token.trim()
    val seasons = LinkedHashMap<Int, MutableList<SeriesEpisode>>()

    if (cleanServerUrl.isBlank() || cleanToken.isBlank() || showRatingKey.isBlank()) return@withContext seasons

    try {
        val url = "$cleanServerUrl/library/metadata/$showRatingKey/allLeaves?X-Plex-Token=$cleanToken"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 12000
        connection.setRequestProperty("Accept", "application/json")

        val response = connection.readTextAndDisconnect()
        val root = JSONObject(response)
        val container = root.optJSONObject("MediaContainer")
        val array = container?.optJSONArray("Metadata") ?: JSONArray()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // A missing parentIndex puts the episode in season 1. A missing index falls back to
            // the entry's position in the whole flat list, so that number does not restart per
            // season.
            val seasonNumber = item.optInt("parentIndex", 1)
            val episodeNumber = item.optInt("index", i + 1)
            val title = item.optString("title", "Folge $episodeNumber")
            // Plex "summary" = Beschreibung/Handlung der Folge.
            val summary = item.optString("summary", "")
            val rawThumb = item.optString("thumb", "")
            // An absolute thumb URL is kept as it is, a relative path gets the server prefix and
            // the token, and an empty thumb stays empty.
            val thumbUrl = if (rawThumb.startsWith("http")) rawThumb else if (rawThumb.isNotEmpty()) "$cleanServerUrl$rawThumb?X-Plex-Token=$cleanToken" else ""

            // Als gesehen gilt eine Folge bei "viewCount > 0" oder einem Fortschritt von mindestens 90 %.
            val durationMs = item.optLong("duration", 0L)
            val viewOffsetMs = item.optLong("viewOffset", 0L)
            val viewCount = item.optInt("viewCount", 0)

            // Example: a viewOffset of 2,460,000 ms in a 2,700,000 ms episode gives about 0.91,
            // which counts as watched; with no duration, progress is 0.
            val progress = if (durationMs > 0) (viewOffsetMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
            val isWatched = viewCount > 0 || progress >= 0.9f

            // Integer division truncates, so 2,700,000 ms shows as "45 Min." and anything under a
            // minute shows as "0 Min."
            val durationText = if (durationMs > 0) "${durationMs / 60000L} Min." else ""

            val mediaArray = item.optJSONArray("Media")
            val firstMedia = mediaArray?.optJSONObject(0)
            val partArray = firstMedia?.optJSONArray("Part")
            val firstPart = partArray?.optJSONObject(0)
            // Only the first part of the first media entry is used for playback.
            val partKey = firstPart?.optString("key", "") ?: ""

            // Nur echte Episoden mit abspielbarer Part-URL aufnehmen.
            if (partKey.isNotEmpty()) {
                val videoUrl = "$cleanServerUrl$partKey?X-Plex-Token=$cleanToken"
                seasons.getOrPut(seasonNumber) { mutableListOf() }.add(SeriesEpisode(
                    id = item.optString("ratingKey", "ep_$i"),
                    seasonNum = seasonNumber,
                    episodeNum = episodeNumber,
                    title = title,
                    streamUrl = videoUrl,
                    duration = durationText,
                    plot = summary,
                    progressPercent = progress,
                    isWatched = isWatched,
                    thumbUrl = thumbUrl,
                    viewOffsetMs = viewOffsetMs
                ))
            }
        }
    } catch (error: Throwable) {
        DebugLog.add("Plex-Fehler: ${error.javaClass.simpleName} ${error.message?.replace(cleanToken, "***")}")
    }

    seasons
}
