/*
 * Uses the Xtream credentials parsed from the playlist URL to call the panel's player_api endpoint
 * four times, building each request URL from the same base, username and password. Each catalog is
 * preceded by its category request, whose id-to-name map labels the items parsed next. Movies and
 * series are handled in two independent try blocks, so an exception in one leaves the other list
 * intact. Each JSON entry becomes a VodItem whose id carries an "xm_" or "xs_" prefix, and both
 * lists are sorted newest first before being returned together.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Parses [m3uUrl] as an Xtream Codes URL and fetches, one after the other, the VOD
 * (`get_vod_streams`) and Series (`get_series`) catalogs.
 *
 * Returns a `Pair(vodItems, seriesItems)`, each sorted by added timestamp, newest first.
 * Returns empty lists if [m3uUrl] isn't recognized as an Xtream URL. A failed request is
 * only logged; the affected list then holds whatever was parsed before the failure.
 */
suspend fun fetchXtreamVodAndSeries(m3uUrl: String): Pair<List<VodItem>, List<VodItem>> = withContext(Dispatchers.IO) {
    // A null result means the URL is not recognized as Xtream, so two empty lists are returned
    // before any network request is made.
    val (baseUrl, username, password) = MediaRepository.extractXtreamCredentials(m3uUrl) ?: return@withContext Pair(emptyList(), emptyList())
    val tempVodList = mutableListOf<VodItem>()
    val tempSeriesList = mutableListOf<VodItem>()

    // In Xtream geladene Filme parsen
    try {
        // Maps category_id to category_name so that each movie gets a readable category, with
        // "IPTV Filme" used when the name is absent.
        val vodCatMap = HashMap<String, String>()
        val catVodUrl = "${baseUrl}/player_api.php?username=${username}&password=${password}&action=get_vod_categories"
        // The category call uses 8 s timeouts, shorter than the 10 s connect and 15 s read
        // timeouts used for the larger stream list.
        val catVodConn = (URL(catVodUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000; setRequestProperty("User-Agent", "VLC/3.0.18") }
        // If this request or its JSON parsing throws, control jumps to the catch block, so no
        // movies are parsed at all.
        val catVodArray = JSONArray(catVodConn.readTextAndDisconnect())
        for (i in 0 until catVodArray.length()) {
            val obj = catVodArray.optJSONObject(i) ?: continue
            vodCatMap[obj.optString("category_id")] = obj.optString("category_name", "IPTV Filme")
        }

        val vodUrl = "${baseUrl}/player_api.php?username=${username}&password=${password}&action=get_vod_streams"
        val vodConn = (URL(vodUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 15000; setRequestProperty("User-Agent", "VLC/3.0.18") }
        val vodArray = JSONArray(vodConn.readTextAndDisconnect())
        for (i in 0 until vodArray.length()) {
            val obj = vodArray.optJSONObject(i) ?: continue
            val streamId = obj.optString("stream_id", "")
            // The stream id is required because it forms both the item id and the playback URL.
            if (streamId.isEmpty()) continue
            val name = obj.optString("name", "Film")
            val catId = obj.optString("category_id", "")
            val catName = vodCatMap[catId] ?: "IPTV Filme"
            val icon = obj.optString("stream_icon", "")
            var ext = obj.optString("container_extension", "mp4")
            // An empty or blank extension falls back to mp4, so the URL never ends in a bare dot.
            if (ext.isNullOrBlank()) ext = "mp4"

            val addedStr = obj.optString("added", "0")
            // A missing "added" key yields 0, but a present non-numeric value falls back to the
            // array index; for example, "" at index 5 gives 5, which sorts those entries among the
            // oldest.
            val timestamp = addedStr.toLongOrNull() ?: i.toLong()
            val rating = obj.optString("rating", "")

            // For example, stream 42 with extension mkv produces base/movie/user/pass/42.mkv.
            val moviePath = "${baseUrl}/movie/${username}/${password}/${streamId}.${ext}"
            // Xtream-Filme erhalten die Prefix-ID "xm_"
            tempVodList.add(VodItem("xm_$streamId", name, catName, icon, moviePath, false, addedTimestamp = timestamp, rating = rating, xtreamId = streamId))
        }

        // Sorting by descending timestamp puts newest first, and sortWith is stable, so equal
        // timestamps keep their server order.
        if (tempVodList.size > 1) {
            tempVodList.sortWith { v1, v2 ->
                v2.addedTimestamp.compareTo(v1.addedTimestamp)
            }
        }
    } catch (e: Exception) { e.printStackTrace() }

    // In Xtream geladene Serien parsen
    try {
        // This block is separate from the movie block, so a movie failure still lets series load.
        val seriesCatMap = HashMap<String, String>()
        val catSeriesUrl = "${baseUrl}/player_api.php?username=${username}&password=${password}&action=get_series_categories"
        val catSeriesConn = (URL(catSeriesUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000; setRequestProperty("User-Agent", "VLC/3.0.18") }
        val catSeriesArray = JSONArray(catSeriesConn.readTextAndDisconnect())
        for (i in 0 until catSeriesArray.length()) {
            val obj = catSeriesArray.optJSONObject(i) ?: continue
            seriesCatMap[obj.optString("category_id")] = obj.optString("category_name", "IPTV Serien")
        }

        val seriesUrl = "${baseUrl}/player_api.php?username=${username}&password=${password}&action=get_series"
        val seriesConn = (URL(seriesUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 15000; setRequestProperty("User-Agent", "VLC/3.0.18") }
        val seriesArray = JSONArray(seriesConn.readTextAndDisconnect())
        for (i in 0 until seriesArray.length()) {
            val obj = seriesArray.optJSONObject(i) ?: continue
            val seriesId = obj.optString("series_id", "")
            if (seriesId.isEmpty()) continue
            val name = obj.optString("name", "Serie")
            val catId = obj.optString("category_id", "")
            val catName = seriesCatMap[catId] ?: "IPTV Serien"
            val cover = obj.optString("cover", "")

            // Series are ordered by last_modified rather than added, using the same index
            // fallback.
            val addedStr = obj.optString("last_modified", "0")
            val timestamp = addedStr.toLongOrNull() ?: i.toLong()
            val rating = obj.optString("rating", "")

            // Series get a "SERIES:" marker with their id instead of a stream URL and are flagged
            // true as series.
            val seriesPath = "SERIES:$seriesId"
            // Xtream-Serien erhalten die Prefix-ID "xs_"
            tempSeriesList.add(VodItem("xs_$seriesId", name, catName, cover, seriesPath, true, addedTimestamp = timestamp, rating = rating, xtreamId = seriesId))
        }

        if (tempSeriesList.size > 1) {
            tempSeriesList.sortWith { s1, s2 ->
                s2.addedTimestamp.compareTo(s1.addedTimestamp)
            }
        }
    } catch (e: Exception) { e.printStackTrace() }

    // The returned lists may be partly filled if an exception occurred mid-parse.
    Pair(tempVodList, tempSeriesList)
}
