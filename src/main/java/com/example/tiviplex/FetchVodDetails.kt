/*
 * Builds the detail view of a movie or series item from an Xtream player API. Credentials come
 * from the saved M3U URL, and the id comes from the item or its stream URL. If either is missing,
 * or if anything fails, the result is fallback details built from the item's own fields. Otherwise
 * a single HTTP request reads the info fields with defaults. Movies then get a direct movie URL,
 * and series get their episodes grouped by season.
 */
package com.example.tiviplex

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun fetchVodDetails(savedM3uUrl: String, vod: VodItem): VodDetails {
    val credentials = MediaRepository.extractXtreamCredentials(savedM3uUrl)
    // Without an explicit id, take the numeric id at the end of the stream URL
    val xtreamId = vod.xtreamId.ifBlank {
        // For example, a stream URL ending in "/12345.ts" or "/12345" yields "12345". A URL with
        // no trailing digits yields an empty id.
        Regex("/(\\d+)(?:\\.[a-z0-9]+)?$", RegexOption.IGNORE_CASE).find(vod.streamUrl)?.groupValues?.get(1).orEmpty()
    }
    // Fallback with no network call: a fixed plot text, the item's rating or "7.8", an empty
    // duration, the group as genre, an empty cast and trailer, and the unchanged stream URL.
    if (credentials == null || xtreamId.isEmpty()) {
        return VodDetails("Bereit zur Wiedergabe.", vod.rating.ifBlank { "7.8" }, "", vod.group, "", "", vod.streamUrl)
    }
    val (baseUrl, username, password) = credentials
    return try {
        // Series use the series_id parameter and movies the vod_id parameter, both with the same
        // numeric id.
        val action = if (vod.isSeries) "get_series_info&series_id=$xtreamId" else "get_vod_info&vod_id=$xtreamId"
        val url = URL("$baseUrl/player_api.php?username=$username&password=$password&action=$action")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "VLC/3.0.18")
        }
        // A body that is not a JSON object throws here and ends in the catch fallback.
        val json = JSONObject(conn.readTextAndDisconnect())
        // When "info" is absent, an empty object stands in, so every field below takes its
        // default.
        val info = json.optJSONObject("info") ?: JSONObject()
        val rawPlot = info.optString("plot", info.optString("description", "")).trim()
        val rating = info.optString("rating", vod.rating).trim()
        val duration = info.optString("duration", "").trim()
        val genre = info.optString("genre", vod.group).trim()
        val cast = info.optString("cast", info.optString("actors", "")).trim()
        val trailer = info.optString("youtube_trailer", "").trim()
        var resolvedStreamUrl = vod.streamUrl
        var episodes = emptyMap<Int, List<SeriesEpisode>>()
        if (!vod.isSeries) {
            // The extension falls back to "mp4" when it is missing or blank. For example, id 42
            // with "mkv" gives "$baseUrl/movie/username/password/42.mkv".
            val ext = json.optJSONObject("movie_data")?.optString("container_extension", "mp4").orEmpty().ifBlank { "mp4" }
            resolvedStreamUrl = "$baseUrl/movie/$username/$password/$xtreamId.$ext"
        } else {
            val episodesJson = json.optJSONObject("episodes")
            if (episodesJson != null) {
                val built = mutableMapOf<Int, MutableList<SeriesEpisode>>()
                // Season keys that are not integers are skipped. Seasons run in ascending order,
                // so a placeholder URL takes the first episode of the lowest season that has
                // playable episodes.
                episodesJson.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().forEach { season ->
                    val arr = episodesJson.optJSONArray(season.toString()) ?: return@forEach
                    val list = mutableListOf<SeriesEpisode>()
                    for (i in 0 until arr.length()) {
                        val ep = arr.optJSONObject(i) ?: continue
                        val episodeId = ep.optString("id", "")
                        // A missing episode_num becomes the 1-based position in the array.
                        val episodeNum = ep.optInt("episode_num", i + 1)
                        val title = ep.optString("title", "Folge $episodeNum")
                        val ext = ep.optString("container_extension", "mp4").ifBlank { "mp4" }
                        val epInfo = ep.optJSONObject("info")
                        val epDuration = epInfo?.optString("duration", "").orEmpty()
                        val epPlot = epInfo?.optString("plot", "").orEmpty()
                        val epPoster = epInfo?.optString("movie_image", "").orEmpty()
                        // Episodes without an id are dropped because their stream URL is built
                        // from that id.
                        if (episodeId.isNotEmpty()) {
                            list += SeriesEpisode(
                                id = episodeId,
                                seasonNum = season,
                                episodeNum = episodeNum,
                                title = title,
                                streamUrl = "$baseUrl/series/$username/$password/$episodeId.$ext",
                                duration = epDuration,
                                plot = epPlot,
                                thumbUrl = epPoster
                            )
                        }
                    }
                    // Seasons with no playable episodes are left out of the map.
                    if (list.isNotEmpty()) {
                        built[season] = list
                        // A "SERIES:" placeholder URL is replaced by the first playable episode
                        if (resolvedStreamUrl.startsWith("SERIES:")) {
                            resolvedStreamUrl = list.first().streamUrl
                        }
                    }
                }
                episodes = built
            }
        }
        VodDetails(
            plot = rawPlot.ifBlank { "Kategorie: $genre" },
            rating = rating.ifBlank { "7.8" }.let { if (it == "0" || it == "null") "7.8" else it },
            duration = duration,
            genre = genre,
            cast = cast,
            youtubeTrailerId = trailer,
            directPlayUrl = resolvedStreamUrl,
            episodesBySeason = episodes
        )
    } catch (e: Exception) {
        // Any network or parsing failure is printed and returns the same fallback as when
        // credentials or id are missing.
        e.printStackTrace()
        VodDetails("Bereit zur Wiedergabe.", vod.rating.ifBlank { "7.8" }, "", vod.group, "", "", vod.streamUrl)
    }
}
