/*
 * Adds a provider for the XtreamStandIn panel to a running MainActivity, activates it, and checks
 * the resulting state. The checks cover the channel, movie and series lists, the done message, the
 * tuned stream, the trial timestamp, guide lookup by tvg-id and by name, and the caches. activate
 * runs inside runBlocking, so every assertion sees the load after it has finished.
 */
package com.example.tiviplex

import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.AppRun
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.XtreamStandIn

/** J2 and J7: a provider added and activated against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ProviderTest {
    /**
     * xtream-a holds six channels, three movies and one series.
     */
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"))

    private val app = AppRun()

    @After fun stop() { app.close(); panel.close() }

    @Test
    fun addedProviderLoadsChannelsMoviesSeriesAndGuideIntoStateAndCaches() {
        // Accepted before start, so start-up does not stop at the disclaimer.
        AppStorage(ApplicationProvider.getApplicationContext()).setDisclaimerAccepted(true)
        val (activity, _) = app.start()
        val state = activity.state
        val account = PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")
        // Saves the account to storage and puts it into the state's account list and active id.
        savePlaylistAccount(state.storage, state.playlistAccounts, state.activePlaylistId, account)
        runBlocking { state.activate(activity, account) }

        // Channels keep the panel's order.
        assertEquals(listOf("Das Erste HD", "ZDF HD", "Tagesschau24", "Sport1 HD", "Eurosport 1", "KiKA"), state.liveChannels.value.map { it.name })
        val erste = state.liveChannels.value.first()
        assertTrue("catch-up days from the panel", erste.hasCatchup && erste.catchupDays == 7)
        assertEquals("newest first", listOf("Der Sturm", "Die letzte Fahrt", "Lachen im Park"), state.vodMovies.value.map { it.title })
        assertEquals(listOf("Hafenwache"), state.vodSeries.value.map { it.title })
        // The message counts the loaded channels, movies and series.
        assertTrue(state.loadingModalDoneText.value!!.startsWith("Anbieter 'Demo' aktiv! 6 Sender, 3 Filme & 1 Serien"))
        assertEquals("first visible channel tuned", erste.streamUrl, state.activeStreamUrl.value)
        // Adding a first provider writes a nonzero "ts" into the "tp_lic" preferences.
        assertTrue("the first provider starts the trial", activity.getSharedPreferences("tp_lic", 0).getLong("ts", 0L) > 0L)

        val guide = state.epgMap.value
        // Das Erste HD is found in the guide by its tvg-id, Tagesschau24 by its name.
        assertTrue("guide by tvg-id", epgProgramsFor(guide, erste)!!.any { it.title == "Tatort" })
        val tagesschau = state.liveChannels.value.first { it.name == "Tagesschau24" }
        assertTrue("guide by name", epgProgramsFor(guide, tagesschau)!!.any { it.title == "Tagesschau24 live" })

        val storage = state.storage
        // The live cache holds exactly the channels in the state, in the same order.
        assertEquals(state.liveChannels.value, storage.loadLiveCache())
        assertEquals(3, storage.loadMoviesCache().size)
        assertTrue(storage.isEpgCacheValid())
    }
}
