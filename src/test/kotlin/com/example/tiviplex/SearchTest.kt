package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_BACK as BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import com.example.tiviplex.host.AppRun
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/** J13: the search tab of MainActivity over the Xtream stand-in's channels, movies and series and the Plex stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SearchTest {
    private val log = RequestLog()
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"), 0, log)
    private val plex = PlexStandIn(File("stubs/data/plex"), 0, log)
    private val app = AppRun()

    @After fun stop() { app.close(); panel.close(); plex.close() }

    private fun requested(path: String) = log.lines.any { it.substringBefore("?X-Plex-Token").endsWith(path) }

    @Test
    fun aQueryListsChannelsTitlesAndPlexTitlesAndEachPickDoesWhatItSays() {
        val storage = storeProvider(panel)
        storage.setMediaServerUrl(plex.base)
        storage.setMediaServerToken(plex.token)
        val (activity, screen) = app.start()
        // Sidebar, "Suche (IPTV & Plex)"; "ch" is in a channel, a movie, a series and Plex titles.
        screen.press(LEFT, LEFT, DOWN, DOWN, DOWN, DOWN, OK)
        screen.type("ch")
        screen.settleUntil { log.lines.any { "/hubs/search?query=ch" in it } }
        screen.settle()
        // The first movie ("Lachen im Park"): its details.
        screen.press(DOWN, OK)
        screen.settleUntil { requested("action=get_vod_info&vod_id=502") }
        // Back; the first Plex title ("Nordlicht"): its details, play.
        screen.press(BACK, RIGHT, OK)
        screen.settle()
        screen.press(OK)
        screen.settleUntil { requested("/library/parts/1001/file.ts") }
        // Back from the film and its details; the channel ("Tagesschau24") is tuned.
        screen.press(BACK, BACK, DOWN, LEFT, OK)
        screen.settleUntil { requested("/live/demo/geheim/103.ts") }
        assertEquals("Tagesschau24", activity.state.activeChannel.value.name)
    }
}
