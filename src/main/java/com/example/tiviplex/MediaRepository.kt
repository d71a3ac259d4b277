/*
 * Loads media catalogues from M3U playlists, Xtream-style panel APIs reached through
 * player_api.php, XMLTV guides, a Plex server and the plex.tv account service. Most Xtream
 * functions begin with extractXtreamCredentials on the playlist URL, so a URL without username=
 * and password= query parts gives empty results instead of errors. Network work runs in
 * withContext(Dispatchers.IO), and exceptions are caught and turned into empty lists, empty maps,
 * null or whatever was collected so far. The get_live_streams JSON is held in a single-entry cache
 * keyed by playlist URL, which the archive-flag, panel-order and stream-id lookups share. Every
 * Plex listing maps its JSON items through parsePlexMetadataObject into CloudMovie.
 */
package com.example.tiviplex

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The whole response body; the stream is closed and the connection disconnected, on errors too. */
internal fun HttpURLConnection.readTextAndDisconnect(): String =
    try { inputStream.bufferedReader().use { it.readText() } } finally { disconnect() }

/**
 * The only shared state is liveApiCache and normalizeCache, so functions can be called in any
 * order; the first successful live-stream lookup for a playlist fills the cache that later lookups
 * for the same URL reuse.
 */
object MediaRepository {

    /** Xtream-Zugangsdaten aus get.php / player_api URLs (host, username, password). */
    fun extractXtreamCredentials(m3uUrl: String): Triple<String, String, String>? {
        val url = m3uUrl.trim()
        if (url.contains("username=") && url.contains("password=")) {
            val host = url.substringBefore("/get.php").substringBefore("/player_api.php").substringBefore("/xmltv.php")
            // Captures up to the next &, so username=a&password=b yields a; a missing match
            // becomes empty and fails the check below.
            val username = Regex("username=([^&]+)").find(url)?.groupValues?.get(1) ?: ""
            val password = Regex("password=([^&]+)").find(url)?.groupValues?.get(1) ?: ""
            // All three parts must be present and the host must begin with http; otherwise null
            // marks the playlist as non-Xtream for every caller.
            if (host.startsWith("http") && username.isNotEmpty() && password.isNotEmpty()) {
                return Triple(host, username, password)
            }
        }
        return null
    }

    /**
     * Reads the playlist line by line: each #EXTINF line sets name, logo, group and tvg-id, and
     * the next non-comment line becomes a TvChannel with that metadata. Metadata is not reset
     * between entries, so a URL line without its own #EXTINF reuses the previous values. With
     * Xtream credentials, movies and series are then fetched from the panel API rather than taken
     * from the playlist.
     */
    suspend fun parseFullM3uBasic(m3uUrl: String): M3uParseResult = withContext(Dispatchers.IO) {
        val live = mutableListOf<TvChannel>()
        val movies = mutableListOf<VodItem>()
        val series = mutableListOf<VodItem>()
        // A blank URL returns three empty lists without any network access.
        if (m3uUrl.isBlank()) return@withContext M3uParseResult(live, movies, series)

        var reader: BufferedReader? = null
        try {
            val rawXtream = extractXtreamCredentials(m3uUrl)
            val connection = URL(m3uUrl).openConnection() as HttpURLConnection
            // Connect times out after 8 s; the longer 45 s read timeout allows for large playlists
            // being streamed slowly.
            connection.connectTimeout = 8000; connection.readTimeout = 45000
            connection.setRequestProperty("User-Agent", "VLC/3.0.18")
            reader = BufferedReader(InputStreamReader(connection.inputStream))

            // These defaults apply when a URL line appears before any #EXTINF line.
            var line: String?; var currentName = "Unbekannter Kanal"; var currentLogo: String? = null; var currentGroup = ""; var tvgId: String? = null
            while (reader.readLine().also { line = it } != null) {
                val l = line!!.trim()
                if (l.startsWith("#EXTINF:")) {
                    // The display name is the text after the last comma, so a name that itself
                    // contains a comma keeps only its final part; attributes that are absent give
                    // null or empty values.
                    currentName = l.substringAfterLast(",").trim(); currentLogo = Regex("tvg-logo=\"(.*?)\"").find(l)?.groupValues?.get(1)
                    currentGroup = Regex("group-title=\"(.*?)\"").find(l)?.groupValues?.get(1) ?: ""; tvgId = Regex("tvg-id=\"(.*?)\"").find(l)?.groupValues?.get(1)
                } else if (l.isNotEmpty() && !l.startsWith("#")) {
                    val epgUrl = if (m3uUrl.contains("xtream")) m3uUrl.substringBefore("/get.php").substringBefore("/xmltv.php") else ""

                    // Stays empty for VOD lines and for playlists without credentials; only live
                    // lines of an Xtream playlist get an id, taken from the last path segment
                    // without its extension.
                    var xtreamStreamId = ""
                    if (rawXtream != null) {
                        val (host, username, password) = rawXtream
                        // Lines with a /movie/ or /series/ segment are treated as VOD and are not
                        // rewritten to the /play/ form.
                        val isVod = l.contains("/movie/") || l.contains("/series/")
                        val liveStreamUrl = if (!isVod) {
                            // Echte Stream-URL des Kanals direkt aus der Zeile lesen, nicht das ursprüngliche Panel.
                            xtreamStreamId = l.substringAfterLast("/").substringAfterLast("\\").substringBeforeLast(".")
                            // Verlorene Link-Teile in Xtream-Live-Streaming-Endung bringen (m3u8 / ohne Endung).
                            val customHost = if (l.startsWith("http")) l.substringBefore("/live/").substringBefore("streaming/").substringBefore("play/") else host
                            when {
                                l.contains(".m3u8") && !l.contains("/play/") -> {
                                    val streamName = l.substringAfterLast("/").substringBeforeLast(".")
                                    "$customHost/play/$streamName/hls"
                                }
                                !l.endsWith(".ts") && !l.endsWith(".m3u8") && !l.contains("/play/") -> "$customHost/play/${l.substringAfterLast("/")}/hls"
                                else -> if (l.startsWith("http")) l else "$customHost${l}"
                            }
                        } else {
                            // VOD lines keep their URL, with relative ones joined to the
                            // credential host; they are still added to the live list.
                            if (l.startsWith("http")) l else "$host$l"
                        }

                        // Ids are c_0, c_1 and so on by insertion order, so they are unique within
                        // one parse but change if the playlist order changes.
                        live.add(TvChannel("c_${live.size}", currentName, currentGroup, currentLogo ?: "", liveStreamUrl, tvgId ?: "", streamId = xtreamStreamId))
                    } else {
                        live.add(TvChannel("c_${live.size}", currentName, currentGroup, currentLogo ?: "", l, tvgId ?: ""))
                    }
                }
            }

            // Movies and series come from the panel's JSON API. This block has its own catch, so a
            // failing API call leaves the parsed live channels in place.
            if (rawXtream != null) {
                try {
                    val (host, username, password) = rawXtream
                    val vodUrl = "$host/player_api.php?username=$username&password=$password&action=get_vod_streams"
                    val vodArray = JSONArray(URL(vodUrl).openStream().bufferedReader().use { it.readText() })
                    // Each movie URL is host/movie/user/pass/<stream_id>.<container_extension>,
                    // where the extension defaults to mkv; the item id is the stream_id prefixed
                    // with xm_.
                    for (i in 0 until vodArray.length()) { val obj = vodArray.getJSONObject(i); movies.add(VodItem("xm_${obj.optString("stream_id", "")}", obj.optString("name", "Unbekannter Film"), obj.optString("category_name", "Filme"), obj.optString("stream_icon", ""), "${host}/movie/${username}/${password}/${obj.optString("stream_id", "")}.${obj.optString("container_extension", "mkv")}", false, rating = obj.optString("rating", "0.0"), xtreamId = obj.optString("stream_id", ""))) }
                    val seriesUrl = "$host/player_api.php?username=$username&password=$password&action=get_series"
                    val seriesArray = JSONArray(URL(seriesUrl).openStream().bufferedReader().use { it.readText() })
                    // Series URLs have no extension and end at the series_id. fetchVodDetails
                    // later recognises series by this /series/ segment and takes the id from the
                    // last segment.
                    for (i in 0 until seriesArray.length()) { val obj = seriesArray.getJSONObject(i); series.add(VodItem("xs_${obj.optString("series_id", "")}", obj.optString("name", "Unbekannte Serie"), obj.optString("category_name", "Serien"), obj.optString("cover", ""), "${host}/series/${username}/${password}/${obj.optString("series_id", "")}", true, rating = obj.optString("rating", "0.0"), xtreamId = obj.optString("series_id", ""))) }
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {} finally { reader?.close() }
        // Whatever was collected before an exception is still returned, so a connection dropped
        // mid-playlist yields a partial channel list.
        return@withContext M3uParseResult(live, movies, series)
    }

    /** Stream-ID -> tv_archive-Flag (0/1). Ohne Xtream-Zugangsdaten leer. */
    suspend fun fetchXtreamLiveArchiveFlags(m3uUrl: String): Map<String, Int> = withContext(Dispatchers.IO) {
        // Reuses the cached get_live_streams array; missing credentials or a failed request give
        // null, which becomes an empty map.
        val streams = liveStreamsJson(m3uUrl) ?: return@withContext emptyMap()
        val out = mutableMapOf<String, Int>()
        for (i in 0 until streams.length()) {
            // Non-object entries and entries without stream_id are skipped; a repeated stream_id
            // keeps the last value seen.
            val o = streams.optJSONObject(i) ?: continue
            val sid = o.optString("stream_id", "")
            if (sid.isEmpty()) continue
            // A missing tv_archive field counts as 0.
            out[sid] = o.optInt("tv_archive", 0)
        }
        out
    }

    /**
     * Makes the same two panel requests as the end of parseFullM3uBasic without reading the
     * playlist. Each request has its own catch, so a failing series call still returns the movies.
     */
    suspend fun fetchXtreamVodAndSeriesBasic(m3uUrl: String): Pair<List<VodItem>, List<VodItem>> = withContext(Dispatchers.IO) {
        val creds = extractXtreamCredentials(m3uUrl) ?: return@withContext Pair(emptyList<VodItem>(), emptyList<VodItem>())
        val (host, user, pass) = creds
        val movies = mutableListOf<VodItem>()
        val series = mutableListOf<VodItem>()
        // Builds items exactly as parseFullM3uBasic does, so ids (xm_/xs_) and stream URLs agree
        // between the two loading paths.
        try { val a = org.json.JSONArray(URL("$host/player_api.php?username=$user&password=$pass&action=get_vod_streams").readText()); for (i in 0 until a.length()) { val o = a.getJSONObject(i); movies.add(VodItem("xm_${o.optString("stream_id","")}",o.optString("name","Unbekannter Film"),o.optString("category_name","Filme"),o.optString("stream_icon",""),"$host/movie/$user/$pass/${o.optString("stream_id","")}.${o.optString("container_extension","mkv")}",false,rating = o.optString("rating","0.0"),xtreamId = o.optString("stream_id",""))) } } catch (_:Exception) {}
        try { val a = org.json.JSONArray(URL("$host/player_api.php?username=$user&password=$pass&action=get_series").readText()); for (i in 0 until a.length()) { val o = a.getJSONObject(i); series.add(VodItem("xs_${o.optString("series_id","")}",o.optString("name","Unbekannte Serie"),o.optString("category_name","Serien"),o.optString("cover",""),"$host/series/$user/$pass/${o.optString("series_id","")}",true,rating = o.optString("rating","0.0"),xtreamId = o.optString("series_id",""))) } } catch (_:Exception) {}
        Pair(movies, series)
    }

    /** Xtream-EPG-URL (xmltv.php) aus den Zugangsdaten der Playlist. */
    fun deriveEpgFromM3uUrl(m3uUrl: String): String {
        // A playlist URL without credentials gives an empty string instead of a guide URL.
        val (host, user, pass) = extractXtreamCredentials(m3uUrl) ?: return ""
        return "$host/xmltv.php?username=$user&password=$pass"
    }

    // ---------------- PERFORMANCE-HOT-PATHS ----------------

    /** Cache für player_api.php?action=get_live_streams, je Playlist-URL. */
    internal var liveApiCache: Pair<String, org.json.JSONArray>? = null

    /** get_live_streams einmal laden statt jeden Klick neu. */
    internal fun liveStreamsJson(playlistUrl: String): org.json.JSONArray? {
        // Only one playlist is cached; a request for a different URL replaces the entry after a
        // successful fetch. Reading it into a local keeps the check and the return on the same
        // pair.
        val cached = liveApiCache
        if (cached != null && cached.first == playlistUrl) return cached.second
        // Without credentials this returns null without network access and leaves the cache
        // untouched.
        val (host, user, pass) = extractXtreamCredentials(playlistUrl) ?: return null
        return try {
            val connection = URL("$host/player_api.php?username=$user&password=$pass&action=get_live_streams").openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.setRequestProperty("User-Agent", "VLC/3.0.18")
            // readTextAndDisconnect closes the stream and disconnects even when reading fails.
            val json = org.json.JSONArray(connection.readTextAndDisconnect())
            // Only successful parses are cached, so a failed request is retried on the next call.
            liveApiCache = playlistUrl to json
            json
        } catch (_: Exception) { null }
    }

    /** Sortiert Live-Kanäle in der Reihenfolge des Xtream-Panels (get_live_streams). */
    suspend fun applyPanelOrderByStreamId(m3uUrl: String, live: List<TvChannel>): List<TvChannel> = withContext(Dispatchers.IO) {
        // Only playlists that look like Xtream URLs are reordered; all others come back unchanged,
        // as they do when the panel request fails.
        if (!m3uUrl.contains("action=get_live_streams") && !m3uUrl.contains("get.php")) return@withContext live

        val streams = liveStreamsJson(m3uUrl) ?: return@withContext live
        val orderMap = mutableMapOf<String, Int>()

        for (i in 0 until streams.length()) {
            // Maps each stream_id to its index in the panel array; a repeated id keeps its last
            // index.
            orderMap[streams.getJSONObject(i).optString("stream_id", "")] = i
        }

        // Channels not found in the panel get orderMap.size + 1000, which is above every panel
        // index, so they sort to the end; sortedBy is stable, so they keep their playlist order
        // among themselves. Example: with 300 panel streams, unknown channels get index 1300.
        live.map { ch ->
            if (ch.streamId.isNotEmpty() && orderMap.containsKey(ch.streamId)) {
                ch.copy(sortIndex = orderMap[ch.streamId]!!)
            } else ch.copy(sortIndex = orderMap.size + 1000)
        }.sortedBy { it.sortIndex }
    }

    /**
     * Ermittelt die Xtream-stream_id eines Kanals ohne stream_id per Namensabgleich mit get_live_streams.
     * Nur bei vorhandenen Zugangsdaten, off-main.
     */
    suspend fun resolveXtreamStreamIds(playlistUrl: String, ch: TvChannel): List<String> =
        withContext(Dispatchers.IO) {
            // A channel that already has a stream id is returned as is, without network access.
            if (ch.streamId.isNotEmpty()) return@withContext listOf(ch.streamId)
            // Only Xtream-style playlist URLs are searched; others give an empty list.
            if (!playlistUrl.contains("get.php") && !playlistUrl.contains("player_api")) return@withContext emptyList()
            try {
                val normName = ch.name.lowercase()
                // Removes the listed tokens wherever they occur, including inside words, and then
                // every non-alphanumeric character. Example: Sport1 HD Germany becomes sport1.
                val base = normName.replace(Regex("(germany|deutschland|de|highlights|4k|hd|fhd|uhd|16:9|tv|sd|1080p|720p|720|moin|web)"), "").replace(Regex("[^a-z0-9]"), "")
                liveStreamsJson(playlistUrl)?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val streamName = o.optString("name", "").lowercase()
                        val streamNorm = streamName.replace(Regex("(germany|deutschland|de|highlights|4k|hd|fhd|uhd|16:9|tv|sd|1080p|720p|720|moin|web)"), "").replace(Regex("[^a-z0-9]"), "")
                        // A match is either the exact lowercase name or normalized names that are
                        // equal or where one contains the other. The first matching panel entry
                        // wins, so a short base can match an earlier, longer name.
                        if (streamName == normName || (base.isNotEmpty() && streamNorm.isNotEmpty() && (streamNorm == base || streamNorm.contains(base) || base.contains(streamNorm)))) {
                            val id = o.optString("stream_id", "")
                            // A matching entry without stream_id is skipped and the search
                            // continues.
                            if (id.isNotEmpty()) return@withContext listOf(id)
                        }
                    }
                }
                // An empty result means no match, a failed lookup or missing credentials; the
                // three cases are not told apart.
                emptyList()
            } catch (_: Exception) { emptyList() }
        }

    fun maskUrl(url: String): String {
        var out = url
        // Credentials/Tokens maskend ausgeben — nie im Klartext.
        out = out.replace(Regex("(username=)[^&]*"), "$1*")
        out = out.replace(Regex("(password=)[^&]*"), "$1*")
        // Only the two segments right after /timeshift/ are masked; the duration and start that
        // follow stay readable.
        out = out.replace(Regex("/timeshift/[^/]+/[^/]+/"), "/timeshift/*/*/")
        // Masks the single segment after /play/, which holds the stream name in the rewritten live
        // URLs.
        out = out.replace(Regex("/play/[^/]+/"), "/play/*/")
        return out.removePrefix("http://").removePrefix("https://")
    }

    /** Anonymisierte URL-Form für Logs: Host-Teile -> h, Ziffern-Segmente -> #, sonstige Segmente -> x. */
    fun urlShape(url: String): String {
        val trimmed = url.trim()
        // Input without an http(s) scheme and host gives ?.
        val schemeHost = Regex("^(https?://[^/]+)").find(trimmed)?.groupValues?.get(1) ?: return "?"
        val path = trimmed.removePrefix(schemeHost).substringBefore("?").split("/").joinToString("/") { seg ->
            if (seg.isEmpty()) {
                ""
            } else if (Regex("\\d+(\\.[A-Za-z0-9]+)?").matches(seg)) {
                val ext = seg.substringAfter('.', "")
                "#" + (if (ext.isNotEmpty()) ".$ext" else "")
            } else {
                "x"
            }
        }
        val host = schemeHost.substringAfter("://")
        // Runs of four or more letters, digits or dashes in the host become h, so myhost:8080
        // becomes h:h; shorter parts such as dots stay. A query is shown only as ?...
        return Regex("[A-Za-z0-9-]{4,}").replace(host, "h") + path + (if (trimmed.contains("?")) "?..." else "")
    }

    /**
     * Builds candidate timeshift URLs for a past programme, two URL forms per stream id. The list
     * keeps insertion order: ids from extraIds come first, and UTC variants come last.
     */
    fun buildCatchupStreamUrls(
        channel: TvChannel,
        program: EpgProgram,
        playlistUrl: String,
        extraIds: List<String> = emptyList()
    ): List<String> {
        val baseStream = channel.streamUrl.trim()
        val schemeHostMatch = Regex("^(https?://[^/]+)").find(baseStream) ?: return emptyList()
        val schemeHost = schemeHostMatch.groupValues[1]
        val urlId = Regex("/(\\d+)(?:\\.[A-Za-z0-9]+)?(?:\\?.*)?$").find(baseStream)?.groupValues?.get(1) ?: ""
        // Order is extraIds, then catchupId, then the URL id; blanks and duplicates are dropped,
        // keeping each id's first occurrence.
        val ids = (extraIds + channel.catchupId + urlId).filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return emptyList()
        val creds = extractXtreamCredentials(playlistUrl)
        // Credentials come from the playlist URL when it has them, otherwise from a stream path of
        // the form host[/live]/user/pass/name; with neither, no URLs are built.
        val (user, pass) = creds?.let { Pair(it.second, it.third) } ?: run {
            // Fallback: Credentials aus dem Stream-Pfad ziehen, falls playlistUrl ungeeignet ist.
            val parts = Regex("^https?://[^/]+(?:/live)?/([^/]+)/([^/]+)/[^/]+$", RegexOption.IGNORE_CASE).find(baseStream)
              ?.destructured?.let { (u, p) -> u to p } ?: return emptyList()
            Pair(parts.first, parts.second)
        }
        // Duration in whole minutes, at least 15: 3000000 ms gives 50, a five-minute programme
        // gives 15, and a stop before start also gives 15.
        val durMin = ((program.endMillis - program.startMillis) / 60000L).coerceAtLeast(15)
        // A fresh SimpleDateFormat per call, since the format is stateful; the pattern gives date
        // and time with dashes inside the time part.
        fun fmt(tz: TimeZone): String {
            val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
            f.timeZone = tz
            return f.format(java.util.Date(program.startMillis))
        }
        val urls = mutableListOf<String>()
        // The device's local wall-clock start is used for every id.
        val start = fmt(TimeZone.getDefault())
        for (id in ids) {
            urls += "$schemeHost/timeshift/$user/$pass/$durMin/$start/$id.ts"
            urls += "$schemeHost/streaming/timeshift.php?username=$user&password=$pass&stream=$id&start=$start&duration=$durMin"
        }
        val utcTz = TimeZone.getTimeZone("UTC")
        // If the device zone and UTC give different start strings, two more URLs with the UTC
        // start are added, for the first id only.
        if (fmt(utcTz) != start) {
            val firstId = ids.first()
            val utcStart = fmt(utcTz)
            urls += "$schemeHost/timeshift/$user/$pass/$durMin/$utcStart/$firstId.ts"
            urls += "$schemeHost/streaming/timeshift.php?username=$user&password=$pass&stream=$firstId&start=$utcStart&duration=$durMin"
        }
        // distinct guards against identical URLs, for example when both time zones format the
        // same.
        return urls.distinct()
    }

    /**
     * Single-URL variant that needs the stream URL itself to have the shape
     * host[/live]/user/pass/<digits>[.ext], or it returns null. It uses local time and the same
     * 15-minute minimum as buildCatchupStreamUrls.
     */
    fun buildCatchupStreamUrl(channel: TvChannel, program: EpgProgram): String? {
        val baseStream = channel.streamUrl.trim()
        val match = Regex(
            "^(https?://[^/]+)(?:/live)?/([^/]+)/([^/]+)/(\\d+)(?:\\.[a-z0-9]+)?$",
            RegexOption.IGNORE_CASE
        ).find(baseStream) ?: return null
        val (schemeHost, user, pass, streamId) = match.destructured
        val durMin = ((program.endMillis - program.startMillis) / 60000L).coerceAtLeast(15)
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
        fmt.timeZone = TimeZone.getDefault()
        return "$schemeHost/timeshift/$user/$pass/$durMin/${fmt.format(java.util.Date(program.startMillis))}/$streamId.ts"
    }

    /**
     * Line-based XMLTV reader, not a full XML parser: it expects each <programme> start tag with
     * its start, stop and channel attributes on one line, and a title on one line or spread over
     * following lines. A programme is stored when a line leaves the parser outside a tag while a
     * channel is set, normally the closing title line, and all per-programme state is then
     * cleared. The result maps channel attribute to programmes.
     */
    suspend fun loadXmltvEpg(epgUrl: String, channels: List<TvChannel>? = null): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // A blank URL returns an empty map without network access.
        if (epgUrl.isBlank()) return@withContext emptyMap()
        try {
            val connection = URL(epgUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000; connection.readTimeout = 20000
            connection.setRequestProperty("User-Agent", "VLC/3.0.18")
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            // XMLTV-Zeitstempel mit Zeitzone (z.B. "+0000").
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
            // Per-programme state, reset after each stored entry.
            var prText = ""; var prTitle = ""; var prDesc = ""; var prChannel = ""; var prStart = 0L; var prStop = 0L
            val newEpgMap = mutableMapOf<String, MutableList<EpgProgram>>()

            // Kanal-IDs und normalisierte Kanalnamen zum Filtern der Programme.
            val channelIds = HashSet<String>(5000)
            // Filled only when channels is given; then a programme is kept only if its channel
            // attribute equals a tvg-id or its normalized form equals a normalized channel name.
            val channelNamesNorm = HashSet<String>(5000)
            if (channels != null) {
                for (ch in channels) {
                    ch.tvgId.takeIf { it.isNotBlank() }?.let { channelIds.add(it) }
                    if (ch.name.isNotBlank()) channelNamesNorm.add(normalizeKey(ch.name))
                }
            }

            var inTag = false
            reader.forEachLine { line ->
                val trimmed = line.trim()
                // Exact-match branches come before the startsWith branches, so a bare <programme
                // line only opens a tag and reads no attributes.
                when {
                    /* Öffnende Tags ohne Attribute auf eigener Zeile. */
                    trimmed == "<programme" || trimmed == "<channel" -> inTag = true
                    trimmed == "</channel>" || trimmed == "</programme>" || trimmed == "<title>" || trimmed == "<desc>" || trimmed == "</desc>" -> inTag = false
                    /* start="..." stop="..." channel="..." direkt am <programme> */
                    trimmed.startsWith("<programme") -> {
                        inTag = true
                        prText = trimmed
                        // parseXmltvDate appends +0000 when the timestamp has no zone; a missing
                        // or unparsable value becomes 0, and the programme is dropped later.
                        prStart = parseXmltvDate(Regex("start=\"([^\"]+)\"").find(prText)?.groupValues?.get(1) ?: "", dateFormat)
                        prStop  = parseXmltvDate(Regex("stop=\"([^\"]+)\"").find(prText)?.groupValues?.get(1) ?: "", dateFormat)
                        prChannel = Regex("channel=\"([^\"]+)\"").find(prText)?.groupValues?.get(1) ?: ""
                        // Clears the title so a title from an earlier block cannot attach to this
                        // programme.
                        prTitle = ""; prText = ""
                    }
                    /* <channel ...>-Zeile */
                    trimmed.startsWith("<channel") -> {
                        inTag = true
                        prText = trimmed
                        // Keeps the current channel unless this line itself has a channel
                        // attribute.
                        prChannel = Regex("channel=\"([^\"]+)\"").find(prText)?.groupValues?.get(1) ?: prChannel
                    }
                    /* Mehrzeiliger <title>: der Text folgt auf den nächsten Zeilen. */
                    trimmed.startsWith("<title") && !trimmed.endsWith("</title>") -> {
                        // Starts a multi-line title; the else branch appends each following line
                        // until one ends with </title>.
                        inTag = true; prText = trimmed
                    }
                    // Example: <title lang="de">Tom &amp; Jerry</title> gives Tom & Jerry. For a
                    // multi-line title the opening line and the collected lines are joined first,
                    // and the text after the first > is taken.
                    trimmed.endsWith("</title>") -> {
                        // Inneren Text des <title> (eines mehrzeiligen samt gesammelter Zeilen) ziehen und XML-Entities auflösen.
                        inTag = false; prTitle = (if (prText.startsWith("<title")) prText + trimmed else trimmed).substringAfter('>').substringBeforeLast("</title>")
                            .replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&")
                            .replace("&lt;", "<").replace("&gt;", ">").trim(); prText = ""
                    }
                    else -> if (inTag) { prText = prText + "\n" + trimmed }

                }
                // Programm übernehmen, sobald der Block bzw. der Titel abgeschlossen ist.
                if (!inTag && prChannel.isNotEmpty()) {
                    // Programmes with a missing start, or a stop not after the start, are dropped.
                    if (prStart > 0L && prStop > prStart) {
                        val wanted = channels == null || channelIds.contains(prChannel) || channelNamesNorm.contains(normalizeKey(prChannel))
                        // Entries are appended per channel in file order, and an empty title
                        // becomes Unbekannt.
                        if (wanted) newEpgMap.getOrPut(prChannel) { mutableListOf() }.add(EpgProgram(prTitle.ifBlank { "Unbekannt" }, prStart, prStop, prDesc))
                    }
                    // Parser-Zustand pro Block zurücksetzen.
                    prText = ""; prTitle = ""; prDesc = ""; prChannel = ""; prStart = 0L; prStop = 0L
                }
            }
            newEpgMap
        } catch (e: Exception) {
            // Any failure, including one mid-stream, returns an empty map rather than the
            // programmes parsed so far.
            mapOf()
        }
    }

    /** XMLTV-Zeitstempel -> Epoch-Millis; ohne Zeitzonen-Angabe wird +0000 angenommen. */
    internal fun parseXmltvDate(raw: String, sdf: SimpleDateFormat): Long {
        if (raw.isBlank()) return 0L
        // A value containing a space is taken as already carrying a zone; one without is read as
        // UTC. Example: the same digits with +0100 parse to an instant one hour earlier than
        // without a zone.
        return try { sdf.parse(if (raw.contains(" ")) raw else "$raw +0000")?.time ?: 0L }
        catch (_: Exception) { 0L }
    }

    /**
     * Compiled once and shared by every normalizeKey call.
     */
    private val nonAlnumRegex = Regex("[^a-z0-9]")

    /** Cache für normalizeKey. */
    private val normalizeCache = ConcurrentHashMap<String, String>()

    /** Kleinbuchstaben, nur a-z und 0-9; Ergebnisse werden bis 60000 Einträge gecacht. */
    fun normalizeKey(raw: String): String {
        if (raw.isEmpty()) return ""
        // Cached keys are returned straight away; ConcurrentHashMap lets several coroutines read
        // and write it at once.
        normalizeCache[raw]?.let { return it }
        // Example: Das Erste HD becomes daserstehd.
        val key = nonAlnumRegex.replace(raw.lowercase(), "")
        // Past 60000 entries new keys are computed but not stored, and existing entries are never
        // evicted; two racing writers store the same value.
        if (normalizeCache.size < 60000) normalizeCache[raw] = key
        return key
    }

    /** Xtream-Detailinfos (get_vod_info / get_series_info) zu einem VOD-Eintrag. */
    suspend fun fetchVodDetails(vod: VodItem, savedM3uUrl: String): VodDetails? = withContext(Dispatchers.IO) {
        val (host, user, pass) = extractXtreamCredentials(savedM3uUrl) ?: return@withContext null
        val isSeries = vod.streamUrl.contains("/series/")
        // The id is the last path segment before any dot: .../movie/u/p/42.mkv gives 42 and
        // .../series/u/p/7 gives 7.
        val id = vod.streamUrl.substringAfterLast("/").substringBefore(".")
        if (id.isEmpty()) return@withContext null
        try {
            // Series and movies use different actions and id parameter names.
            val action = if (isSeries) "get_series_info&series_id=$id" else "get_vod_info&vod_id=$id"
            val root = JSONObject(URL("$host/player_api.php?username=$user&password=$pass&action=$action").readText())
            // A response without an info object gives null.
            val info = root.optJSONObject("info") ?: return@withContext null
            // The plot falls back to description, and every other field defaults to an empty
            // string.
            VodDetails(
                info.optString("plot", info.optString("description", "")),
                info.optString("cast", ""),
                info.optString("director", ""),
                info.optString("genre", ""),
                info.optString("releasedate", ""),
                info.optString("youtube_trailer", "")
            )
        } catch (e: Exception) { null }
    }

    /** YouTube-URL des deutschen Trailers; vorhandene YouTube-ID hat Vorrang. */
    suspend fun resolveGermanTrailerStreamUrl(title: String, year: String, existingYtId: String): String? = withContext(Dispatchers.IO) {
        // A known YouTube id skips the search.
        if (existingYtId.isNotBlank()) return@withContext "https://www.youtube.com/watch?v=$existingYtId"
        try {
            // The query is title, year and a fixed suffix, URL-encoded; trim drops the trailing
            // space when year is empty.
            val query = java.net.URLEncoder.encode("$title $year Trailer Deutsch".trim(), "UTF-8")
            val connection = URL("https://www.youtube.com/results?search_query=$query").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept-Language", "de-DE")
            val html = connection.inputStream.bufferedReader().readText()
            // The first 11-character videoId in the search page HTML is taken; no match gives
            // null.
            Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"").find(html)?.groupValues?.get(1)?.let { "https://www.youtube.com/watch?v=$it" }
        } catch (e: Exception) { null }
    }

    // ---------------- PLEX (Cloud) ----------------

    suspend fun fetchPlexSections(serverUrl: String, token: String): List<PlexSectionInfo> = withContext(Dispatchers.IO) {
        val sections = mutableListOf<PlexSectionInfo>()
        // A single trailing slash is removed so that paths join without a double slash.
        val cleanBase = if (serverUrl.endsWith("/")) serverUrl.dropLast(1) else serverUrl
        try {
            val connection = URL("$cleanBase/library/sections?X-Plex-Token=$token").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/json")
            val root = JSONObject(connection.inputStream.bufferedReader().readText())
            // A response without MediaContainer.Directory returns the empty list.
            val directories = root.optJSONObject("MediaContainer")?.optJSONArray("Directory") ?: return@withContext sections
            for (i in 0 until directories.length()) {
                val dir = directories.optJSONObject(i) ?: continue
                // Missing key, title or type become empty strings; fetchPlexSectionPage uses the
                // key in its path.
                sections.add(PlexSectionInfo(dir.optString("key", ""), dir.optString("title", ""), dir.optString("type", "")))
            }
        } catch (e: Exception) {}
        // On any error the sections read so far are returned.
        sections
    }

    suspend fun fetchPlexContinueWatching(serverUrl: String, token: String): List<CloudMovie> = withContext(Dispatchers.IO) {
        val movies = mutableListOf<CloudMovie>()
        val cleanBase = if (serverUrl.endsWith("/")) serverUrl.dropLast(1) else serverUrl
        try {
            val connection = URL("$cleanBase/hubs/continueWatching/items?X-Plex-Token=$token").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/json")
            val root = JSONObject(connection.inputStream.bufferedReader().readText())
            val metadata = root.optJSONObject("MediaContainer")?.optJSONArray("Metadata") ?: return@withContext movies
            for (i in 0 until metadata.length()) {
                val item = metadata.optJSONObject(i) ?: continue
                // Items are tagged with the section title Weiterschauen and isContinue, which
                // gives them cw_ ids.
                parsePlexMetadataObject(item, cleanBase, token, "Weiterschauen", true)?.let { movies.add(it) }
            }
        } catch (e: Exception) {}
        movies
    }

    /**
     * Fetches one page of a library section using Plex's container start and size paging and
     * returns the items with the server's total, from which further offsets can be derived.
     */
    suspend fun fetchPlexSectionPage(
        serverUrl: String,
        token: String,
        section: PlexSectionInfo,
        sortQuery: String,
        startOffset: Int,
        pageSize: Int = 50
    ): Pair<List<CloudMovie>, Int> = withContext(Dispatchers.IO) {
        val movies = mutableListOf<CloudMovie>()
        val cleanBase = if (serverUrl.endsWith("/")) serverUrl.dropLast(1) else serverUrl
        var total = 0
        try {
            // sortQuery is inserted verbatim after its own &; an empty one adds nothing.
            val sort = if (sortQuery.isNotEmpty()) "&$sortQuery" else ""
            val url = "$cleanBase/library/sections/${section.key}/all?X-Plex-Container-Start=$startOffset&X-Plex-Container-Size=$pageSize$sort&X-Plex-Token=$token"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/json")
            val container = JSONObject(connection.inputStream.bufferedReader().readText()).optJSONObject("MediaContainer")
            val metadata = container?.optJSONArray("Metadata")
            if (metadata != null) {
                for (i in 0 until metadata.length()) {
                    val item = metadata.optJSONObject(i) ?: continue
                    parsePlexMetadataObject(item, cleanBase, token, section.title, false)?.let { movies.add(it) }
                }
            }
            // totalSize falls back to the item count of this page; if the request fails the total
            // stays 0.
            total = container?.optInt("totalSize", movies.size) ?: movies.size
        } catch (e: Exception) {}
        Pair(movies, total)
    }

    /** Plex-Metadata-Objekt -> CloudMovie; Serien ohne Part-Key bekommen "SHOW:<ratingKey>" als Stream-URL. */
    internal fun parsePlexMetadataObject(
        item: JSONObject,
        cleanBase: String,
        cleanToken: String,
        sectionTitle: String,
        isContinue: Boolean
    ): CloudMovie? {
        val ratingKey = item.optString("ratingKey", "")
        // Items without ratingKey are skipped, since it forms both the id and the series key.
        if (ratingKey.isEmpty()) return null
        val type = item.optString("type", "movie")
        val isShow = type == "show"
        val isEpisode = type == "episode"
        val title = item.optString("title", "Plex Titel")
        val grandparentTitle = item.optString("grandparentTitle", "")
        val grandparentRatingKey = item.optString("grandparentRatingKey", "")
        val seasonIndex = item.optInt("parentIndex", 0)
        val episodeIndex = item.optInt("index", 0)
        // Episodes show the series title; the label then carries season, episode and episode
        // title, e.g. parentIndex 2, index 5 and title Pilot give S02E05 • Pilot.
        val displayTitle = if (isEpisode && grandparentTitle.isNotEmpty()) grandparentTitle else title
        val episodeLabel = if (isEpisode && seasonIndex > 0) {
            "S${seasonIndex.toString().padStart(2, '0')}E${episodeIndex.toString().padStart(2, '0')} \u2022 $title"
        } else ""
        // grandparentThumb comes first so episodes show series artwork; relative paths get the
        // base URL and token.
        var thumb = item.optString("grandparentThumb", item.optString("thumb", ""))
        if (!thumb.startsWith("http")) {
            thumb = if (thumb.isNotEmpty()) "$cleanBase$thumb?X-Plex-Token=$cleanToken" else ""
        }
        val durationMs = item.optLong("duration", 0L)
        val viewOffset = item.optLong("viewOffset", 0L)
        // Remaining minutes are set only once playback has started and not reached the end:
        // duration 3600000 with viewOffset 1200000 gives 40.
        val remainingMin = if (durationMs > viewOffset && viewOffset > 0L) ((durationMs - viewOffset) / 60000L).toInt() else 0
        // Duration is shown in whole minutes; a missing duration gives an empty string.
        val duration = if (durationMs > 0L) "${durationMs / 60000L} Min." else ""
        val genreArray = item.optJSONArray("Genre")
        val genres = if (genreArray != null && genreArray.length() > 0) {
            (0 until genreArray.length()).mapNotNull { genreArray.optJSONObject(it)?.optString("tag") }.joinToString(", ")
        } else ""
        // Only the first Part of the first Media entry is used as the playable file.
        var partKey = item.optJSONArray("Media")?.optJSONObject(0)?.optJSONArray("Part")?.optJSONObject(0)?.optString("key", "") ?: ""
        // A show without media gets the SHOW:<ratingKey> marker; any other item without a part is
        // dropped.
        if (partKey.isEmpty() && isShow) partKey = "SHOW:$ratingKey"
        if (partKey.isEmpty()) return null
        val idPrefix = if (isContinue) "cw" else "px"
        // The SHOW: marker is kept bare, while real part keys become full URLs with the token.
        val streamUrl = if (!partKey.startsWith("SHOW:")) "$cleanBase$partKey?X-Plex-Token=$cleanToken" else partKey
        // Blank ratings default to 8.0.
        val rating = item.optString("audienceRating", item.optString("rating", "")).ifBlank { "8.0" }
        // The series key is the show's own ratingKey or the episode's grandparentRatingKey.
        return CloudMovie(
            "${idPrefix}_$ratingKey",
            displayTitle,
            item.optString("year", ""),
            thumb,
            streamUrl,
            MediaServerType.PLEX,
            sectionTitle,
            item.optString("summary", ""),
            rating,
            duration,
            genres,
            item.optLong("addedAt", 0L),
            isContinue,
            isShow || isEpisode,
            episodeLabel,
            remainingMin,
            if (isShow) ratingKey else grandparentRatingKey,
            viewOffset
        )
    }

    /** Alle Episoden einer Plex-Serie, gruppiert nach Staffelnummer. */
    suspend fun fetchPlexSeriesEpisodes(serverUrl: String, token: String, showRatingKey: String): Map<Int, List<SeriesEpisode>> = withContext(Dispatchers.IO) {
        // A sorted map, so seasons come out in ascending order while episodes keep response order.
        val seasons = sortedMapOf<Int, MutableList<SeriesEpisode>>()
        val cleanBase = if (serverUrl.endsWith("/")) serverUrl.dropLast(1) else serverUrl
        try {
            val connection = URL("$cleanBase/library/metadata/$showRatingKey/allLeaves?X-Plex-Token=$token").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/json")
            val root = JSONObject(connection.inputStream.bufferedReader().readText())
            val metadata = root.optJSONObject("MediaContainer")?.optJSONArray("Metadata") ?: return@withContext seasons
            for (i in 0 until metadata.length()) {
                val item = metadata.optJSONObject(i) ?: continue
                // Episodes without a playable part are skipped.
                val key = item.optJSONArray("Media")?.optJSONObject(0)?.optJSONArray("Part")?.optJSONObject(0)?.optString("key", "") ?: ""
                if (key.isEmpty()) continue
                var thumb = item.optString("thumb", "")
                if (thumb.isNotEmpty() && !thumb.startsWith("http")) thumb = "$cleanBase$thumb?X-Plex-Token=$token"
                // A missing parentIndex puts the episode into season 0.
                seasons.getOrPut(item.optInt("parentIndex", 0)) { mutableListOf() }.add(
                    SeriesEpisode(
                        item.optString("ratingKey", ""),
                        item.optInt("parentIndex", 0),
                        item.optInt("index", 0),
                        item.optString("title", ""),
                        "$cleanBase$key?X-Plex-Token=$token",
                        thumbUrl = thumb,
                        plot = item.optString("summary", "")
                    )
                )
            }
        } catch (e: Exception) {}
        seasons
    }

    /**
     * Asks plex.tv for the account's resources and returns the first connection URI of the first
     * owned resource whose first connection starts with http, without a trailing slash.
     */
    suspend fun discoverPlexServerUrl(authToken: String, clientId: String): String? = withContext(Dispatchers.IO) {
        try {
            val resURL = java.net.URL("https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1&clientID=$clientId")
            val conn = resURL.openConnection() as java.net.HttpURLConnection
            try {
                conn.connectTimeout = 6000; conn.readTimeout = 10000
                conn.setRequestProperty("X-Plex-Token", authToken)
                conn.setRequestProperty("X-Plex-Client-Identifier", clientId)
                conn.setRequestProperty("Accept", "application/json")
                // Non-2xx responses give null without reading the body.
                if (conn.responseCode in 200..299) {
                    val arr = org.json.JSONArray(conn.inputStream.bufferedReader().readText())
                    (0 until arr.length()).firstNotNullOfOrNull { i ->
                        val s = arr.getJSONObject(i)
                        if (!s.optBoolean("owned", false)) null
                        else s.optJSONArray("connections")?.optJSONObject(0)?.optString("uri", "")
                            ?.takeIf { it.startsWith("http") }?.let { if (it.endsWith("/")) it.dropLast(1) else it }
                    }
                } else null
            } catch (e: Exception) {
                // Kein Server gefunden: null, die Server-URL wird dann manuell eingegeben.
                null
            } finally {
                // Runs in every case once the connection was opened.
                conn.disconnect()
            }
        } catch (e: Exception) { null }
    }

    /**
     * Starts the plex.tv PIN login by POSTing a form; the returned id is what checkPlexPin takes.
     */
    suspend fun requestPlexPin(clientId: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val connection = URL("https://plex.tv/api/v2/pins").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Plex-Product", "iptv plexforandroid"); connection.setRequestProperty("X-Plex-Client-Identifier", clientId)
            val params = "strong=true&X-Plex-Product=iptv plexforandroid&X-Plex-Client-Identifier=$clientId"
            // Writing the body sends the POST, and use closes the writer before the response is
            // read.
            connection.outputStream.writer().use { it.write(params) }
            val response = JSONObject(connection.inputStream.bufferedReader().readText())
            // Missing fields become empty strings, not null.
            Pair(response.optString("id", ""), response.optString("code", ""))
        } catch (e: Exception) { null }
    }

    suspend fun checkPlexPin(pinId: String, clientId: String): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL("https://plex.tv/api/v2/pins/$pinId").openConnection() as HttpURLConnection
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("X-Plex-Client-Identifier", clientId)
            val checkResponse = JSONObject(connection.inputStream.bufferedReader().readText())
            // A blank token or the literal string null means the PIN has not been authorised yet;
            // both give null.
            checkResponse.optString("authToken", "").takeIf { it.isNotBlank() && it != "null" }
        } catch (e: Exception) { null }
    }

    suspend fun searchPlexServerDirectly(serverUrl: String, token: String, query: String): List<CloudMovie> = withContext(Dispatchers.IO) {
        val movies = mutableListOf<CloudMovie>()
        val cleanBase = if (serverUrl.endsWith("/")) serverUrl.dropLast(1) else serverUrl
        try {
            // The query is URL-encoded so spaces and symbols survive the request.
            val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
            // Globale Suche über alle Bibliotheken hinweg
            val searchUrl = java.net.URL("$cleanBase/hubs/search?query=$encodedQuery&X-Plex-Token=$token")

            val connection = searchUrl.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Connection", "keep-alive")

            val rootObject = org.json.JSONObject(connection.inputStream.bufferedReader().readText())
            val container = rootObject.optJSONObject("MediaContainer") ?: return@withContext emptyList()
            val hubs = container.optJSONArray("Hub") ?: return@withContext emptyList()

            // Results are grouped in hubs; each hub's title becomes the section title of its
            // items, defaulting to Plex Bibliothek.
            for (h in 0 until hubs.length()) {
                val hub = hubs.getJSONObject(h)
                val metadataArray = hub.optJSONArray("Metadata") ?: continue

                for (i in 0 until metadataArray.length()) {
                    val item = metadataArray.getJSONObject(i)
                    parsePlexMetadataObject(item, cleanBase, token, hub.optString("title", "Plex Bibliothek"), false)
                        ?.let { movies.add(it) }
                }
            }
        } catch (e: Exception) {}
        // On error the items gathered so far are returned.
        return@withContext movies
    }

}
