package com.example.tiviplex

import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.AppRun
import com.example.tiviplex.host.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Keys as a person presses them: a real pause after each (the app's delays run on the wall clock). */
internal fun Screen.press(vararg codes: Int) = codes.forEach { code ->
    key(code)
    Thread.sleep(200)
    idle(100)
}

/** J3: the live tab driven by keys, and the layout rules its lists rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTest {
    private val app = AppRun()

    @After fun close() = app.close()

    private fun ch(id: String, name: String, group: String) = TvChannel(id, name, group, "", "http://127.0.0.1:1/live/u/p/$id.ts")

    @Test
    fun favouriteAndRecentChannelsByKeysShowAfterRestart() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        storage.setDisclaimerAccepted(true)
        storage.savePlaylists(listOf(PlaylistAccount("acc_1", "A", "http://127.0.0.1:1/get.php?username=u&password=p", "")))
        storage.saveAllCaches(listOf(ch("c_0", "Eins", "News"), ch("c_1", "Zwei", "News"), ch("c_2", "Drei", "Sport")), emptyList(), emptyList())

        // "Eins" plays and has the focus; long OK makes it a favourite, OK on "Zwei" plays that.
        val (_, screen) = app.start()
        screen.key(KeyEvent.KEYCODE_DPAD_CENTER, longPress = true)
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("c_0"), storage.getFavoriteIds())
        assertEquals(listOf("c_1", "c_0"), storage.getRecentIds())
        app.close()

        // After a restart: up in the categories to "★ Favoriten", right to its first channel, OK.
        val (activity, again) = app.start()
        again.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("the favourite listed under ★ Favoriten plays", "c_0", activity.state.activeChannel.value.id)
        assertEquals(listOf("c_0", "c_1"), storage.getRecentIds())
    }

    @Test
    fun layoutOrdersAndHidesCategoriesAndChannels() {
        val channels = listOf(ch("a1", "A1", "A"), ch("b1", "B1", "B"), ch("a2", "A2", "A"), ch("c1", "C1", "C"), ch("a3", "A3", "A"))
        val layout = LiveLayout(listOf("C", "Weg", "A"), setOf("B"), setOf("a1"), mapOf("A" to listOf("a3", "a1")))
        assertEquals("ordered first, missing dropped, the rest in list order", listOf("C", "A", "B"), orderedCategories(channels, layout, true))
        assertEquals(listOf("C", "A"), orderedCategories(channels, layout, false))
        assertEquals("unranked at the end", listOf("a3", "a1", "a2"), channelsOfCategory(channels, "A", layout, true).map { it.id })
        assertEquals(listOf("a3", "a2"), channelsOfCategory(channels, "A", layout, false).map { it.id })
        assertEquals(listOf("c1", "a3", "a2"), visibleLiveChannels(channels, layout).map { it.id })
    }
}
