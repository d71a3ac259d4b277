package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_DEL
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/** J13: one query over the Xtream stand-in's channels, movies and series and the Plex stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SearchTest {
    private val log = RequestLog()
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"), 0, log)
    private val plex = PlexStandIn(File("stubs/data/plex"), 0, log)
    private val host = TabHost()
    private val storage = AppStorage(ApplicationProvider.getApplicationContext())
    private val tuned = mutableListOf<String>()

    @After fun stop() { host.close(); panel.close(); plex.close() }

    /** The search tab as TabContent shows it, over the panel's catalogue and the signed-in Plex server. */
    private fun search(): Screen {
        storage.setMediaServerUrl(plex.base)
        storage.setMediaServerToken(plex.token)
        val catalogue = runBlocking { MediaRepository.parseFullM3u(panel.m3uUrl) }
        val (movies, series) = runBlocking { fetchXtreamVodAndSeries(panel.m3uUrl) }
        val account = PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")
        return host.show {
            UniversalSearchScreen(mutableStateOf(catalogue.liveChannels), mutableStateOf(movies), mutableStateOf(series), storage,
                mutableStateOf(listOf(account)), mutableStateOf(account.id), { tuned += it.name }, host.onPlay, host.trailer) {}
        }.second
    }

    private fun Screen.press(vararg codes: Int) = codes.forEach { key(it); settle() }

    private fun plexSearches() = log.lines.count { "/hubs/search" in it }

    @Test
    fun aQueryListsChannelsMoviesAndPlexTitlesAndEachPickDoesWhatItSays() {
        val screen = search()
        screen.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("an empty query lists nothing", listOf(0, 0), listOf(tuned.size, plexSearches()))

        screen.type("Erst")
        screen.settleUntil { plexSearches() > 0 }
        screen.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Das Erste HD"), tuned)

        screen.press(KEYCODE_DPAD_UP, KEYCODE_DEL, KEYCODE_DEL, KEYCODE_DEL, KEYCODE_DEL)
        screen.type("Sturm")
        screen.settleUntil { plexSearches() > 1 }
        screen.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        screen.settleUntil { log.lines.any { it.endsWith("action=get_vod_info&vod_id=501") } }
        screen.press(KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Der Sturm", "${panel.base}/movie/demo/geheim/501.mp4"), host.plays.last().take(2))

        screen.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT)
        screen.press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Der Sturm", "${plex.base}/library/parts/1002/file.ts?X-Plex-Token=${plex.token}"), host.plays.last().take(2))
    }

    @Test
    fun aQueryMatchingNothingListsNothing() {
        val screen = search()
        screen.type("Zzz")
        screen.settleUntil { plexSearches() > 0 }
        screen.press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertTrue(tuned.isEmpty() && host.plays.isEmpty())
        assertTrue("no details opened", log.lines.none { "get_vod_info" in it || "/library/metadata" in it })
    }
}
