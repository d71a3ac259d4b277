package com.example.tiviplex

import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.AppRun
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.videolan.libvlc.util.VLCVideoLayout
import stubs.RequestLog
import stubs.XtreamStandIn

/** J4 with the VLC engine chosen in the settings (LibVLC runs on its stand-in, stubs/vlc). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class VlcEngineTest {
    private val log = RequestLog()
    /**
     * The expected log line is built from panel.port, not from a fixed number.
     */
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"), 0, log)
    private val app = AppRun()

    @After fun stop() { app.close(); panel.close() }

    /**
     * Flattens the view tree depth first, parent before children. For example, a decor view with
     * two leaf children gives three views.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun vlcEnginePlaysTheStartChannelAndRetriesARefusedStreamTwice() {
        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        storage.setDisclaimerAccepted(true)
        storage.setPlayerEngine(PlayerEngine.VLC)
        val account = PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")
        storage.savePlaylists(listOf(account))
        storage.setActivePlaylistId(account.id)
        val live = "${panel.base}/live/demo/geheim"
        val sport = TvChannel("c_1", "Sport1 HD", "Sport", "", "$live/201.ts", "sport1.de")
        storage.saveAllCaches(listOf(TvChannel("c_0", "Das Erste HD", "Nachrichten", "", "$live/101.ts", "daserste.de"), sport), emptyList(), emptyList())

        val (activity, screen) = app.start()
        // This runs the app for another second on top of the second that AppRun.start already
        // idles.
        screen.idle(1000)
        assertTrue("the small picture draws through VLC", views(activity.window.decorView).any { it is VLCVideoLayout })
        // The filter on "/live/" leaves out the playlist and other panel requests, so the list
        // holds only stream fetches.
        assertEquals("the start channel is fetched once", listOf("GET 127.0.0.1:${panel.port}/live/demo/geheim/101.ts"), log.lines.filter { "/live/" in it })

        // The panel refuses Sport1 HD (503): VLC's error reaches the health listener, which plays it twice more.
        val state = activity.state
        state.activeChannel.value = sport
        state.activeStreamUrl.value = sport.streamUrl
        // Channel and URL are set first, so the bumped counter starts playback of the new stream.
        state.playTriggerCounter.intValue++
        screen.idle(3000)
        // Three requests: the first play plus two retries.
        assertEquals(3, log.lines.count { it.endsWith("/live/demo/geheim/201.ts") })
        assertEquals("Wiedergabefehler: VLC", PlayerDiag.lastError)
    }
}
