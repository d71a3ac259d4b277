package com.example.tiviplex

import android.content.Intent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

/** A plain activity showing one of the root's tabs or screens, with the root's trailer states. */
internal class TabHost {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java)
    val plays = mutableListOf<List<Any>>()
    val onPlay: (String, String, String, Long) -> Unit = { t, u, id, ms -> plays += listOf(t, u, id, ms) }
    val trailer = TrailerPlayerStates(mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
        mutableLongStateOf(0L), mutableStateOf(""), mutableIntStateOf(0), mutableStateOf(false), mutableStateOf(false))

    fun show(content: @Composable () -> Unit): Pair<ComponentActivity, Screen> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = controller.setup().get()
        activity.setContent(content = content)
        return activity to Screen(activity).also { it.settle(6000) }
    }

    /** Ends the activity and lets its composition finish, as AppRun does. */
    fun close() {
        runCatching { controller.pause().stop().destroy() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }
}

/** J8, J9: IPTV movies and series against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class VodTest {
    private val log = RequestLog()
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"), 0, log)
    private val host = TabHost()
    private val plex = PlexStandIn(File("stubs/data/plex"))
    private var hosts: HttpsHosts? = null
    private val storage = AppStorage(ApplicationProvider.getApplicationContext())

    @After fun stop() { host.close(); panel.close(); plex.close(); hosts?.close() }

    /** The movies or series tab as TabContent shows it, with the titles the panel lists. */
    private fun tab(series: Boolean): Screen {
        val (movies, shows) = runBlocking { fetchXtreamVodAndSeries(panel.m3uUrl) }
        val account = PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")
        return host.show {
            VodTabScreen(mutableStateOf(if (series) shows else movies), series, storage, mutableStateOf(listOf(account)),
                mutableStateOf(account.id), host.onPlay, host.trailer) {}
        }.second
    }

    private fun Screen.press(vararg codes: Int) = codes.forEach { key(it); settle() }

    @Test
    fun movieDetailsPlayFromTheStoredPositionUntilWatched() {
        storage.saveVodProgress("xm_501", 754_000, 6_720_000)
        val screen = tab(series = false)
        // Group "Action" has the focus; its newest poster is "Der Sturm".
        screen.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        screen.settleUntil { log.lines.any { it.endsWith("action=get_vod_info&vod_id=501") } }
        screen.press(KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Der Sturm", "${panel.base}/movie/demo/geheim/501.mp4", "xm_501", 754_000L), host.plays.last())

        // From 90% on a movie counts as watched and starts again from the beginning.
        storage.saveVodProgress("xm_501", 6_048_000, 6_720_000)
        screen.press(KEYCODE_BACK, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        screen.press(KEYCODE_DPAD_CENTER)
        assertEquals(0L, host.plays.last()[3])
    }

    @Test
    fun seriesSeasonsAndEpisodesPlayFromTheirOwnProgress() {
        storage.saveVodProgress("ep_7012", 600_000, 2_640_000)
        val screen = tab(series = true)
        screen.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        screen.settleUntil { log.lines.any { it.endsWith("action=get_series_info&series_id=701") } }
        // "Staffel 1" (season row), its first and second episode.
        screen.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Hafenwache • S1E2: Nebel", "${panel.base}/series/demo/geheim/7012.mp4", "ep_7012", 600_000L), host.plays.last())
        // Up to "Zurück", down to "Staffel 2" (focus selects it): its only episode, without progress.
        screen.press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Hafenwache • S2E1: Rückkehr", "${panel.base}/series/demo/geheim/7021.mp4", "ep_7021", 0L), host.plays.last())
    }

    @Test
    fun catalogOrderSeriesPlaceholderDetailsFallbackAndWatchedRule() = runBlocking {
        val (movies, series) = fetchXtreamVodAndSeries(panel.m3uUrl)
        assertEquals("newest first", listOf("Der Sturm", "Die letzte Fahrt", "Lachen im Park"), movies.map { it.title })
        val show = series.single()
        assertEquals("SERIES:701", show.streamUrl)
        val details = fetchVodDetails(panel.m3uUrl, show)
        assertEquals("placeholder: first episode of the lowest season", "${panel.base}/series/demo/geheim/7011.mp4", details.directPlayUrl)
        assertEquals(listOf(1, 2), details.episodesBySeason.keys.sorted())
        assertEquals(listOf("Der Anfang", "Nebel"), details.episodesBySeason[1]!!.map { it.title })

        val fallback = VodDetails("Bereit zur Wiedergabe.", "7.4", "", "Action", "", "", movies[0].streamUrl)
        assertEquals("panel down", fallback, fetchVodDetails("http://127.0.0.1:1/get.php?username=demo&password=geheim", movies[0]))
        assertEquals("no Xtream link", fallback, fetchVodDetails("http://127.0.0.1:1/liste.m3u", movies[0]))

        storage.saveVodProgress("a", 4_860_000, 5_400_000)
        storage.saveVodProgress("b", 4_859_000, 5_400_000)
        storage.saveVodProgress("c", 1_000, 0)
        assertTrue(storage.getVodProgress("a")!!.isWatched)
        assertEquals(WatchProgress("b", 4_859_000, 5_400_000, false), storage.getVodProgress("b"))
        assertNull("no duration, nothing stored", storage.getVodProgress("c"))
    }

    @Test
    fun trailerOpensTheYoutubePageByIntentAndNothingWithoutHit() = runBlocking {
        hosts = HttpsHosts(File("stubs/data"), plex, log)
        val (app, _) = host.show {}
        val t = host.trailer
        val detail = mutableStateOf<VodItem?>(null)
        suspend fun trailer(title: String, ytId: String): Intent? {
            playGermanTrailerForVod(title, ytId, app, t.loadingModalTitle, t.loadingModalDoneText, detail, t.activeVodTitle,
                t.activeVodProgressId, t.activeVodSeekMs, t.activeStreamUrl, t.playTriggerCounter, t.isFullscreen, t.showFullscreenHud)
            assertEquals("modal closed", "", t.loadingModalTitle.value)
            return shadowOf(app).nextStartedActivity
        }
        assertEquals("https://www.youtube.com/watch?v=Xy12345678a", trailer("Der Sturm", "Xy12345678a")!!.data.toString())
        assertTrue("the panel's id needs no search", log.lines.none { it.contains("youtube") })
        val searched = trailer("Der Sturm", "")!!
        assertEquals(Intent.ACTION_VIEW, searched.action)
        assertEquals("https://www.youtube.com/watch?v=St0rmTrlr01", searched.data.toString())
        assertNull("no hit, nothing opens", trailer("Unbekannter Titel", ""))
        assertEquals("nothing plays in the app", 0, t.playTriggerCounter.intValue)
    }
}
