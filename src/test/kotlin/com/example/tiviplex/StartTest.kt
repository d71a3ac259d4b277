/*
 * Starts MainActivity through AppRun on a 960x540 landscape TV configuration and checks what the
 * first start shows and what a restart restores from AppStorage. Each test writes storage (or
 * leaves it empty) before start(), then reads the resulting windows from Screen and the flows on
 * activity.state. Screen.windows() counts the activity plus any open dialog, so a count of 2 means
 * one dialog is on top. AppRun records every activity it starts, and close() after each test
 * pauses, stops and destroys them all, including the restart test's second start.
 */
package com.example.tiviplex

import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.AppRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J1: the app's start as MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartTest {

    private val app = AppRun()

    private fun start() = app.start()

    @After fun close() = app.close()

    @Test
    fun firstStartShowsDisclaimerUntilAcceptedThenWelcome() {
        val (activity, screen) = start()
        // Two windows means the activity's decor view plus one dialog that shares its window
        // token.
        assertEquals("disclaimer window over the activity", 2, screen.windows().size)
        assertFalse(activity.state.storage.getDisclaimerAccepted())

        // Screen.key sends the press to the topmost window, so this OK press reaches the
        // disclaimer dialog, not the activity.
        screen.key(KeyEvent.KEYCODE_DPAD_CENTER)

        assertTrue(activity.state.storage.getDisclaimerAccepted())
        assertEquals(1, screen.windows().size)
        screen.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("no provider: the welcome screen opens the provider dialog", 2, screen.windows().size)
    }

    @Test
    fun restartRestoresProviderCachesAndLastChannel() {
        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        storage.setDisclaimerAccepted(true)
        // The address is loopback port 1, where this test runs no server; only the stored account
        // and caches matter here.
        val account = PlaylistAccount("acc_1", "Anbieter", "http://127.0.0.1:1/get.php?username=u&password=p", "")
        storage.savePlaylists(listOf(account))
        storage.setActivePlaylistId(account.id)
        val channels = listOf(
            TvChannel("c_0", "Eins", "News", "", "http://127.0.0.1:1/live/u/p/1.ts", "eins.de"),
            TvChannel("c_1", "Zwei", "Sport", "", "http://127.0.0.1:1/live/u/p/2.ts", "zwei.de", true, 3)
        )
        val movie = VodItem("xm_7", "Film", "Action", "", "http://127.0.0.1:1/movie/u/p/7.mp4", false, addedTimestamp = 5)
        storage.saveAllCaches(channels, listOf(movie), emptyList())
        val now = System.currentTimeMillis()
        // The single programme runs from one minute before to one minute after the time the test
        // reads.
        storage.saveEpgCache(mapOf("eins.de" to listOf(EpgProgram("Nachrichten", now - 60_000, now + 60_000))))
        storage.setLastChannelId("c_1")

        val (activity, screen) = start()
        val state = activity.state

        assertEquals("no disclaimer once accepted", 1, screen.windows().size)
        assertEquals(listOf(account), state.playlistAccounts.value)
        assertEquals(channels, state.liveChannels.value)
        assertEquals(listOf(movie), state.vodMovies.value)
        assertEquals("Nachrichten", state.epgMap.value["eins.de"]?.single()?.title)
        assertEquals("last channel restarts", "c_1", state.activeChannel.value.id)
        // The restored stream is the second channel's URL, not the first cached one.
        assertEquals(channels[1].streamUrl, state.activeStreamUrl.value)

        // With this setting off, a second activity started on the same stored data picks c_0
        // instead of the stored last channel c_1.
        AppTheme.updateStartWithLastChannel(false)
        val (second, _) = start()
        assertEquals("first visible channel when not starting with the last", "c_0", second.state.activeChannel.value.id)
    }
}
