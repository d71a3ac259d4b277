package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.AppRun
import com.example.tiviplex.host.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.HttpsHosts
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/**
 * Lets the app run: the app's coroutine delays (focus retries, polling) run in real time, hence the
 * sleep.
 */
internal fun Screen.settle(ms: Long = 1500) = repeat(3) {
    idle(ms / 3)
    Thread.sleep(100)
}

/** Runs the app until [done] holds (network answers arrive in real time). */
internal fun Screen.settleUntil(done: () -> Boolean) {
    repeat(40) { if (done()) return; settle(600) }
    assertTrue("timed out", done())
}

/**
 * The panel's provider as a user has it once loaded: accepted disclaimer, the account and the caches the load saves; VLC
 * as the engine (its stand-in reads the clip's length, so leaving a title stores its position).
 */
internal fun storeProvider(panel: XtreamStandIn): AppStorage {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    val storage = AppStorage(ApplicationProvider.getApplicationContext())
    storage.setDisclaimerAccepted(true)
    storage.savePlaylists(listOf(PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")))
    storage.setActivePlaylistId("acc_1")
    val load = runBlocking { MediaRepository.parseFullM3u(panel.m3uUrl) }
    storage.saveAllCaches(load.liveChannels, load.vodMovies, load.vodSeries)
    storage.setPlayerEngine(PlayerEngine.VLC)
    return storage
}

/**
 * [url] is asked for and plays; leaving it stores its position (of the clip of 3 s) under [progressId]: the clip's end
 * when it [resumed] from a stored position past that end, else less.
 */
internal fun Screen.playsAndKeepsPosition(activity: MainActivity, log: RequestLog, url: String, progressId: String, resumed: Boolean) {
    settleUntil { "GET ${url.removePrefix("http://")}" in log.lines }
    assertEquals(url, activity.state.activeStreamUrl.value)
    settle()
    press(KEYCODE_BACK)
    val kept = activity.state.storage.getVodProgress(progressId)!!
    assertEquals(listOf(3_000L, resumed), listOf(kept.durationMs, kept.positionMs == 3_000L))
}

/** J8, J9: IPTV movies and series, from the sidebar of MainActivity, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class VodTest {
    private val log = RequestLog()
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"), 0, log)
    private val plex = PlexStandIn(File("stubs/data/plex"))
    private val youtube = HttpsHosts(File("stubs/data"), plex, log)
    private val app = AppRun()

    @After fun stop() { app.close(); youtube.close(); plex.close(); panel.close() }

    private fun requested(path: String) = log.lines.any { it.endsWith(path) }

    @Test
    fun movieDetailsOpenTheTrailerPageThenPlayAndKeepThePosition() {
        storeProvider(panel).saveVodProgress("xm_501", 754_000, 6_720_000)
        val (activity, screen) = app.start()
        // Sidebar, "IPTV Filme"; the newest poster of "Action" ("Der Sturm"): its details.
        screen.press(LEFT, LEFT, DOWN, OK, RIGHT, OK)
        screen.settleUntil { requested("action=get_vod_info&vod_id=501") }
        // "Deutscher Trailer": the YouTube page found by the title opens in another app.
        screen.press(RIGHT, OK)
        screen.settleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://www.youtube.com/watch?v=St0rmTrlr01", shadowOf(activity).nextStartedActivity.dataString)
        screen.press(LEFT, OK)
        screen.playsAndKeepsPosition(activity, log, "${panel.base}/movie/demo/geheim/501.mp4", "xm_501", resumed = true)
    }

    @Test
    fun seriesSeasonChosenByFocusPlaysItsEpisodeWithItsOwnProgress() {
        storeProvider(panel)
        val (activity, screen) = app.start()
        // Sidebar, "IPTV Serien", "Hafenwache": its details.
        screen.press(LEFT, LEFT, DOWN, DOWN, OK, RIGHT, OK)
        screen.settleUntil { requested("action=get_series_info&series_id=701") }
        // Down to "Staffel 1", right to "Staffel 2" (focus selects it), down to its only episode.
        screen.press(DOWN, RIGHT, DOWN, OK)
        screen.playsAndKeepsPosition(activity, log, "${panel.base}/series/demo/geheim/7021.mp4", "ep_7021", resumed = false)
    }

    @Test
    fun seriesPlaceholderDetailsFallbackAndWatchedRule() = runBlocking {
        val (movies, series) = fetchXtreamVodAndSeries(panel.m3uUrl)
        val show = series.single()
        assertEquals("SERIES:701", show.streamUrl)
        val details = fetchVodDetails(panel.m3uUrl, show)
        assertEquals("placeholder: first episode of the lowest season", "${panel.base}/series/demo/geheim/7011.mp4", details.directPlayUrl)
        assertEquals(listOf(1, 2), details.episodesBySeason.keys.sorted())
        assertEquals(listOf("Der Anfang", "Nebel"), details.episodesBySeason[1]!!.map { it.title })

        val fallback = VodDetails("Bereit zur Wiedergabe.", "7.4", "", "Action", "", "", movies[0].streamUrl)
        assertEquals("panel down", fallback, fetchVodDetails("http://127.0.0.1:1/get.php?username=demo&password=geheim", movies[0]))
        assertEquals("no Xtream link", fallback, fetchVodDetails("http://127.0.0.1:1/liste.m3u", movies[0]))

        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        storage.saveVodProgress("a", 4_860_000, 5_400_000)
        storage.saveVodProgress("b", 4_859_000, 5_400_000)
        storage.saveVodProgress("c", 1_000, 0)
        assertTrue(storage.getVodProgress("a")!!.isWatched)
        assertEquals(WatchProgress("b", 4_859_000, 5_400_000, false), storage.getVodProgress("b"))
        assertNull("no duration, nothing stored", storage.getVodProgress("c"))
    }

    @Test
    fun trailerOfThePanelsIdNeedsNoSearchAndATitleWithoutHitHasNone() = runBlocking {
        assertEquals("https://www.youtube.com/watch?v=Xy12345678a", MediaRepository.resolveGermanTrailerStreamUrl("Der Sturm", "", "Xy12345678a"))
        assertNull(MediaRepository.resolveGermanTrailerStreamUrl("Unbekannter Titel", "", ""))
        assertEquals(listOf("GET www.youtube.com/results?search_query=Unbekannter+Titel++Trailer+Deutsch"), log.lines)
    }
}
