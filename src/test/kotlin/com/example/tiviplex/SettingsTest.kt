/*
 * Checks settings in MainActivity: key-driven changes that survive a restart, clearing that keeps
 * favourites and progress, a merged load of two providers, and the reorder and hide actions of the
 * layout dialog. storage and MainActivity share the same application preferences, so values set
 * before app.start() are what the app loads, and values the app writes can be read back directly.
 */
package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import androidx.compose.foundation.lazy.LazyListState
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.AppRun
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.XtreamStandIn

/** J14: the settings tab driven by keys, the merged load, and the rules of the layout dialog and of clearing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * One AppRun per test; closing it and calling start again acts as a restart.
     */
    private val app = AppRun()
    private val storage = AppStorage(ApplicationProvider.getApplicationContext())

    @After fun close() = app.close()

    @Test
    fun changesOfEachKindSurviveRestartAndClearingLeadsToWelcome() {
        // Leaves touch mode, so D-pad presses move focus as they would on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        storage.setDisclaimerAccepted(true)
        // Preloads an account, a cached channel, a favourite and movie progress, so the test can
        // tell what clearing removes from what it keeps.
        storage.savePlaylists(listOf(PlaylistAccount("acc_1", "A", "http://127.0.0.1:1/get.php?username=u&password=p", "")))
        storage.saveAllCaches(listOf(TvChannel("c_0", "Eins", "News", "", "http://127.0.0.1:1/live/u/p/1.ts")), emptyList(), emptyList())
        storage.setFavoriteIds(listOf("c_0"))
        storage.saveVodProgress("xm_1", 60_000, 600_000)
        val (activity, screen) = app.start()

        // Left twice opens the sidebar, its last entry the settings.
        screen.press(LEFT, LEFT)
        // Five DOWNs reach the settings entry.
        screen.press(DOWN, DOWN, DOWN, DOWN, DOWN, OK)
        screen.press(DOWN, OK, DOWN, OK)                          // EPG: auto-refresh 3 -> 5 days
        screen.press(LEFT, DOWN, OK, DOWN, OK, OK, DOWN, OK, DOWN, OK, DOWN, OK)  // font size 1 -> 2 -> 0, density, time, numbers
        screen.press(LEFT, DOWN, OK, DOWN, OK, DOWN, OK)          // playback: buffer, hardware decoder
        screen.press(LEFT, DOWN, DOWN, OK, OK, DOWN)              // media server: type
        screen.type("http://127.0.0.1:8096")
        // These three are checked before clearing; the rest are checked after the restart.
        assertEquals(5, storage.getAutoRefreshEpgDays())
        assertEquals("font size wraps around", 0, AppTheme.fontScaleIndex)
        assertEquals(MediaServerType.JELLYFIN, storage.getServerType())

        // Leaves the text field, moves to the System section, and confirms clearing.
        screen.press(DOWN, LEFT, DOWN, OK, DOWN, DOWN, OK)  // System: clear, then confirm
        screen.press(LEFT, OK)
        // No accounts and no channels means the welcome screen.
        assertTrue("welcome screen", activity.state.playlistAccounts.value.isEmpty() && activity.state.liveChannels.value.isEmpty())
        app.close()

        // The same AppRun starts a fresh activity on the preferences left behind.
        val (again, _) = app.start()
        assertTrue(again.state.playlistAccounts.value.isEmpty() && storage.loadLiveCache().isEmpty())
        assertEquals("kept by clearing", listOf("c_0"), storage.getFavoriteIds())
        assertEquals(60_000L, storage.getVodProgress("xm_1")?.positionMs)
        // The font index is 0 after wrapping; density is 2 and is read from AppTheme.
        assertEquals(listOf(5, 0, 2), listOf(storage.getAutoRefreshEpgDays(), storage.getFontScaleIndex(), AppTheme.densityIndex))
        assertEquals(listOf(false, false, false), listOf(storage.getTime24h(), storage.getShowChannelNumbers(), storage.getUseHardwareDecoder()))
        // The buffer setting, changed with one OK press, reads back as 40 seconds.
        assertEquals(40, storage.getBufferSeconds())
        assertEquals(MediaServerType.JELLYFIN to "http://127.0.0.1:8096", storage.getServerType() to storage.getMediaServerUrl())
    }

    @Test
    fun mergedLoadKeepsEachChannelOnceAndTheActiveProvidersMovies() {
        // xtream-b repeats channels of xtream-a and adds only "Sky Sport News".
        val a = XtreamStandIn(File("stubs/data/xtream-a"))
        val b = XtreamStandIn(File("stubs/data/xtream-b"))
        try {
            storage.setDisclaimerAccepted(true)
            // B is listed first, but A is active; the expected order below shows that the active
            // provider's channels come first.
            storage.savePlaylists(listOf(PlaylistAccount("acc_b", "B", b.m3uUrl, ""), PlaylistAccount("acc_a", "A", a.m3uUrl, "")))
            storage.setActivePlaylistId("acc_a")
            val (activity, _) = app.start()
            val state = activity.state
            runBlocking { state.mergeAll(activity) }

            // Seven channels: A's six plus the one from B that A lacks.
            assertEquals("2 von 2 Playlists geladen: 7 Sender", state.loadingModalDoneText.value)
            val names = state.liveChannels.value.map { it.name }
            assertEquals("active provider first", listOf("Das Erste HD", "ZDF HD", "Tagesschau24", "Sport1 HD", "Eurosport 1", "KiKA", "Sky Sport News"), names)
            // Movies come only from A.
            assertEquals(listOf("Der Sturm", "Die letzte Fahrt", "Lachen im Park"), state.vodMovies.value.map { it.title })
            assertEquals("the cache gives the same channels after a restart", state.liveChannels.value, storage.loadLiveCache())
        } finally { a.close(); b.close() }
    }

    @Test
    fun reorderAtBothEndsToggleHiddenAndNoStaleChannelOrder() {
        val keys = listOf("a", "b", "c")
        var out: Pair<List<String>, Set<String>>? = null
        val onChange: (List<String>, Set<String>) -> Unit = { k, h -> out = k to h }
        val list = LazyListState()
        // The scope's Job is already cancelled, so anything the actions launch in it, such as
        // scrolling list, does not run.
        val scope = CoroutineScope(Job().apply { cancel() })
        // Up at index 0, down at index 2 and to-top at index 0 leave the order as it is and never
        // call onChange.
        MoveUpAction(0, keys, onChange, setOf("b"), list, scope)()
        MoveDownAction(2, keys, onChange, setOf("b"), list, scope)()
        MoveToTopAction(0, keys, onChange, setOf("b"), list, scope)()
        assertNull("nothing moves past the ends", out)
        // Moving index 2 to the top turns a,b,c into c,a,b and leaves the hidden set unchanged.
        MoveToTopAction(2, keys, onChange, setOf("b"), list, scope)()
        assertEquals(listOf("c", "a", "b") to setOf("b"), out)
        // Moves index 0 of the original a,b,c to index 2: b,c,a.
        reorderDialogMoveTo(keys, onChange, setOf("b"), list, scope, 0, 2)
        assertEquals(listOf("b", "c", "a"), out?.first)
        // With true for b, which is in the hidden set, b is removed; with false for c, c is added.
        ToggleHiddenAction(onChange, keys, true, setOf("b"), ManageEntry("b", "B"))()
        assertEquals(keys to emptySet<String>(), out)
        ToggleHiddenAction(onChange, keys, false, setOf("b"), ManageEntry("c", "C"))()
        assertEquals(keys to setOf("b", "c"), out)

        storage.saveLiveLayout(LiveLayout(channelOrder = mapOf("News" to listOf("c_2", "c_1"), "Sport" to listOf("c_3"))))
        // The second save omits "Sport", and its stored order must not remain in the preferences.
        storage.saveLiveLayout(LiveLayout(channelOrder = mapOf("News" to listOf("c_1"))))
        val prefs = ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("tiviplex_prefs", 0)
        assertFalse("no stale order of a removed category", prefs.contains("live_chorder_Sport"))
    }
}
