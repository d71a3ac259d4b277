/*
 * Downloads an M3U playlist over HTTP and reads it line by line. Attributes from each #EXTINF line
 * are held until the next http(s) URL line, which turns them into a series item, a movie or a live
 * channel. A url-tvg or x-tvg-url header can replace the EPG address derived from the playlist
 * URL. After parsing, channel catchup days are overridden from an archive map keyed by stream id.
 * Non-empty API results replace the parsed movie and series lists, and channels are reordered
 * before the result is built.
 */
package com.example.tiviplex

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MediaRepository.parseFullM3u(m3uUrl: String): M3uParseResult = withContext(Dispatchers.IO) {
    val channels = ArrayList<TvChannel>()
    val movies = ArrayList<VodItem>()
    val series = ArrayList<VodItem>()
    // This starts as the address derived from the playlist URL, and only a non-blank header
    // attribute replaces it.
    var epgUrl: String = deriveEpgFromM3uUrl(m3uUrl)

    val url = URL(m3uUrl.trim())
    // Redirects are followed, the connect timeout is 15 s and each read is limited to 45 s, and
    // the User-Agent header is set explicitly.
    val conn = (url.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = true
        connectTimeout = 15_000
        readTimeout = 45_000
        setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
    }

    val groupR = Regex("""group-title="([^"]*)""")
    val logoR = Regex("""tvg-logo="([^"]*)""")
    val idR = Regex("""tvg-id="([^"]*)""")
    // An explicit day count from any of these three attributes wins, and catchupFlagR gives 1 day
    // only when no count matched.
    val catchupRecR = Regex("""(?:tvg-rec|catchup-days|timeshift)="(\d+)"""")
    val xuiIdR = Regex("""(?:xui-id|catchup-id)="(\d+)"""")
    val catchupFlagR = Regex("""catchup(?:-source)?="[^"]+"""")
    val epgR = Regex("""(?:url-tvg|x-tvg-url)="([^"]*)""")

    // The reader uses a 64 KiB buffer, and use closes the reader even if parsing throws.
    BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 65536)
        .use { reader ->
            var group = "Allgemein"
            var logo = ""
            var name = ""
            var tvgId = ""
            var xuiId = ""
            var catchupDays = 0

            while (true) {
                val line = reader.readLine() ?: break
                val t = line.trim()
                when {
                    t.startsWith("#EXTM3U") -> {
                        epgR.find(t)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let {
                            // Only the first entry of a comma-separated list is kept, so "a.xml,
                            // b.xml" gives "a.xml".
                            epgUrl = it.split(",").first().trim()
                        }
                    }

                    t.startsWith("#EXTINF:") -> {
                        // The title is the text after the last comma, so `#EXTINF:-1
                        // tvg-id="x",News` gives "News".
                        name = t.substringAfterLast(",").trim()
                        group = groupR.find(t)?.groupValues?.get(1)?.takeIf { it.isNotBlank() } ?: "Live TV"
                        logo = logoR.find(t)?.groupValues?.get(1) ?: ""
                        tvgId = idR.find(t)?.groupValues?.get(1) ?: ""
                        xuiId = xuiIdR.find(t)?.groupValues?.get(1) ?: ""
                        // For example, catchup-days="7" gives 7, a bare catchup="default" gives 1,
                        // and neither gives 0.
                        catchupDays = catchupRecR.find(t)?.groupValues?.get(1)?.toIntOrNull()
                            ?: if (catchupFlagR.containsMatchIn(t)) 1 else 0
                    }

                    t.startsWith("http://") || t.startsWith("https://") -> {
                        // A URL with no pending name is skipped, and because name is cleared after
                        // each entry, a second URL after a single #EXTINF is also skipped.
                        if (name.isEmpty()) continue
                        val low = t.lowercase(Locale.ROOT)
                        // The series check runs before the VOD check, so a group containing both
                        // "series" and "vod" becomes a series, and group matching ignores case.
                        val isSeries = low.contains("/series/") ||
                            group.contains("serien", true) || group.contains("series", true)
                        val isVod = low.contains("/movie/") ||
                            low.endsWith(".mp4") || low.endsWith(".mkv") || low.endsWith(".avi") ||
                            group.contains("vod", true) || group.contains("filme", true)
                        when {
                            // Each id is the list size at insertion, giving "s_0", "s_1" and so
                            // on, and season and episode are always "1".
                            isSeries -> series.add(
                                VodItem(
                                    id = "s_${series.size}",
                                    title = name,
                                    group = group,
                                    posterUrl = logo,
                                    streamUrl = t,
                                    isSeries = true,
                                    season = "1",
                                    episode = "1"
                                )
                            )

                            isVod -> movies.add(
                                VodItem(
                                    id = "m_${movies.size}",
                                    title = name,
                                    group = group,
                                    posterUrl = logo,
                                    streamUrl = t,
                                    isSeries = false
                                )
                            )

                            else -> channels.add(
                                TvChannel(
                                    id = "c_${channels.size}",
                                    name = name,
                                    group = group,
                                    logoUrl = logo,
                                    streamUrl = t,
                                    tvgId = tvgId,
                                    hasCatchup = catchupDays > 0,
                                    catchupDays = catchupDays,
                                    catchupId = xuiId
                                )
                            )
                        }
                        name = ""
                    }
                }
            }
        }

    liveApiCache = null
    val archiveMap = fetchXtreamLiveArchiveMap(m3uUrl)
    val mergedChannels = if (archiveMap.isNotEmpty()) {
        channels.map { ch ->
            // Fall back to the numeric stream id at the end of the stream URL
            val sid = ch.catchupId.ifEmpty {
                // For example, a URL ending in /1234.ts gives 1234.
                Regex("""/(\d+)(?:\.[a-z0-9]+)?$""", RegexOption.IGNORE_CASE)
                    .find(ch.streamUrl)?.groupValues?.get(1).orEmpty()
            }
            // Archive days replace the playlist count whenever the id is in the map, even when
            // they are 0, while hasCatchup stays true if the playlist already flagged it: archive
            // 0 with playlist 3 gives hasCatchup true and catchupDays 0.
            val days = archiveMap[sid] ?: ch.catchupDays
            ch.copy(hasCatchup = days > 0 || ch.hasCatchup, catchupDays = days)
        }
    } else channels

    val (apiMovies, apiSeries) = fetchXtreamVodAndSeries(m3uUrl)
    // Parsed lists are used only when the API returns nothing, and they are then sorted by year,
    // newest first.
    val finalMovies = if (apiMovies.isNotEmpty()) apiMovies else movies.sortedByDescending { it.year }
    val finalSeries = if (apiSeries.isNotEmpty()) apiSeries else series.sortedByDescending { it.year }
    // Ordering runs after the catchup merge, so the reordered channels carry the merged values.
    val orderedChannels = applyPanelOrder(m3uUrl, mergedChannels)

    // epgUrl is the header value if one was found, otherwise the derived address.
    M3uParseResult(orderedChannels, finalMovies, finalSeries, epgUrl)
}
