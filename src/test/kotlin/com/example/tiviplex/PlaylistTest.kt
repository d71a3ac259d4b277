/*
 * Exercises MediaRepository.parseFullM3u and the AppStorage caches without a UI. The first test
 * parses one M3U twice: as a file served by an XtreamStandIn, and from that panel's own M3U URL.
 * The second test saves channels, movies, episodes and guide programmes, reads them back, and
 * checks when isEpgCacheValid turns false.
 */
package com.example.tiviplex

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamStandIn

/** The rules J2 rests on: M3U parsing and the caches (a refused login: LicenceTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlaylistTest {
    /**
     * One parse covers guide-URL detection, live group fallback, catch-up days, and the split into
     * series and movies.
     */
    @Test
    fun m3uBranchesAndPanelOrder() {
        // The third stream URL has no #EXTINF line, and the channel assertion below expects no
        // entry for it.
        val m3u = """
            #EXTM3U x-tvg-url="http://127.0.0.1:1/a.xml,http://127.0.0.1:1/b.xml"
            #EXTINF:-1 tvg-id="eins" group-title="News" catchup-days="3",Eins
            http://127.0.0.1:1/live/1.ts
            #EXTINF:-1 catchup="default",Zwei
            http://127.0.0.1:1/live/2.ts
            http://127.0.0.1:1/live/ohne-extinf.ts
            #EXTINF:-1 group-title="Serien Krimi",Folge
            http://127.0.0.1:1/play/7.mp4
            #EXTINF:-1 group-title="Kino",Film
            http://127.0.0.1:1/play/8.mkv
            #EXTINF:-1 group-title="VOD Neu",Doku
            http://127.0.0.1:1/play/9
        """.trimIndent().toByteArray()
        // Writes the playlist into the panel's data folder, so it is reachable at base/list.m3u
        // next to the panel's own M3U.
        val panel = XtreamStandIn(panelData().also { File(it, "list.m3u").writeBytes(m3u) })
        // Both URLs are parsed before any assertion runs; finally closes the panel even if a parse
        // throws.
        val (plain, xtream) = try { runBlocking { MediaRepository.parseFullM3u("${panel.base}/list.m3u") to MediaRepository.parseFullM3u(panel.m3uUrl) } } finally { panel.close() }
        // x-tvg-url holds two comma-separated guides, and only the first is kept.
        assertEquals("first of the listed guides", "http://127.0.0.1:1/a.xml", plain.detectedEpgUrl)
        // "Zwei" has no group-title and gets "Live TV"; catchup="default" without catchup-days
        // gives 1 day, while "Eins" keeps its 3.
        assertEquals(listOf(Triple("News", true, 3), Triple("Live TV", true, 1)), plain.liveChannels.map { Triple(it.group, it.hasCatchup, it.catchupDays) })
        // Only "Folge", in group "Serien Krimi", counts as a series.
        assertEquals(listOf("Folge"), plain.vodSeries.map { it.title })
        // The .mkv entry and the extensionless one in "VOD Neu" both become movies, in file order.
        assertEquals(listOf("Film", "Doku"), plain.vodMovies.map { it.title })
        assertEquals("panel order", listOf("News A", "News B", "Sport 1 HD"), xtream.liveChannels.map { it.name })
        // Index 1 is "News B"; its catchup day comes from the panel's API.
        assertEquals("archive from the API", 1, xtream.liveChannels[1].catchupDays)
    }

    @Test
    fun cachesRoundTrip() {
        // Storage is backed by Robolectric's application context, so each test starts from empty
        // preferences.
        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        // The name contains '|' on purpose, to show how the cache treats its own separator.
        val channel = TvChannel("c_0", "Eins|Zwei", "News", "", "http://127.0.0.1:1/1.ts", "eins.de", true, 5, "101")
        val movie = VodItem("xm_1", "Film", "Kino", "", "http://127.0.0.1:1/movie/1.mp4", false, addedTimestamp = 5, rating = "6.1", xtreamId = "501")
        val episode = VodItem("s_0", "Folge", "Krimi", "", "http://127.0.0.1:1/series/1.mp4", true, "2", "3", 7, "7.9", "701")
        storage.saveAllCaches(listOf(channel), listOf(movie), listOf(episode))
        assertEquals("a separator in a value becomes a space", listOf(channel.copy(name = "Eins Zwei")), storage.loadLiveCache())
        assertEquals(listOf(movie), storage.loadMoviesCache())
        assertEquals(listOf(episode), storage.loadSeriesCache())

        // Times are relative to now, so the 25-hour cutoff applies regardless of when the test
        // runs.
        val now = System.currentTimeMillis()
        val current = EpgProgram("Jetzt", now - 60_000, now + 3_600_000, "Zeile\nzwei")
        // "Alt" ends 26 h ago (now − 26 × 3,600,000 ms), past the cutoff; "current" started a
        // minute ago and runs for another hour.
        storage.saveEpgCache(mapOf("einsde" to listOf(EpgProgram("Alt", now - 27 * 3_600_000L, now - 26 * 3_600_000L), current)))
        // The newline in the description comes back as a space.
        assertEquals("ended over 25 h ago: dropped", mapOf("einsde" to listOf(current.copy(description = "Zeile zwei"))), storage.loadEpgCache())
        assertTrue(storage.isEpgCacheValid())
        storage.setAutoRefreshEpgDays(1)
        // The last update is set to 2 days ago (2 × 86,400,000 ms), which is older than the one
        // auto-refresh day set just above.
        storage.setEpgLastUpdated(now - 2 * 86_400_000L)
        assertFalse("older than the auto-refresh days", storage.isEpgCacheValid())
    }
}
