/*
 * Drives LicenseManager through the SharedPreferences "tp_lic", the file copy .tp_state and the
 * app started by AppRun. It checks the 14-day trial, what is locked once the trial has ended, and
 * how keys and tokens are refused. Each test seeds the stores first and only then starts the app
 * or calls LicenseManager.init, because state and trialDaysLeft are read at that point. RequestLog
 * instances shared with the HTTPS hosts, Plex and Xtream panels show which servers the app
 * contacts. Every server opened is added to stopAfter and closed after the app in the @After
 * method.
 */
package com.example.tiviplex

import android.content.Context
import android.util.Base64
import android.view.KeyEvent.KEYCODE_BACK as BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.AppRun
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import stubs.HttpsHosts
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/** J15: the trial, the lock after it and the licence server stand-in's refusals. Drawn as in the host (D-pad focus follows the layout). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LicenceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("tp_lic", 0)
    /**
     * This is the second store of the trial start, kept in filesDir; startWith writes it as plain
     * text or deletes it.
     */
    private val backup get() = File(context.filesDir, ".tp_state")
    private val app = AppRun()
    private val stopAfter = mutableListOf<AutoCloseable>()

    @After fun close() { app.close(); stopAfter.forEach { it.close() } }

    /**
     * Multiplying by DAY widens days to Long, so 15 days give 1 296 000 000 ms with no Int
     * overflow.
     */
    private fun daysAgo(days: Int) = System.currentTimeMillis() - days * DAY

    @Test
    fun trialOf14DaysThenMoviesLockedAndTheServerRefusesKeys() {
        // With no stored start, the trial begins in full at 14 days.
        LicenseManager.init(context)
        assertEquals("fresh install", "Testphase: noch 14 Tage", LicenseManager.statusText())

        val log = RequestLog()
        val plex = PlexStandIn(File("stubs/data/plex")).also { stopAfter += it }
        stopAfter += HttpsHosts(File("stubs/data"), plex, log)
        val storage = AppStorage(context)
        storage.setDisclaimerAccepted(true)
        val account = PlaylistAccount("acc_1", "Demo", "http://127.0.0.1:1/get.php?username=u&password=p", "")
        storage.savePlaylists(listOf(account))
        storage.setActivePlaylistId(account.id)
        storage.saveAllCaches(listOf(TvChannel("c_0", "Eins", "News", "", "http://127.0.0.1:1/live/u/p/1.ts", "eins.de")),
            listOf(VodItem("xm_7", "Film", "Action", "", "http://127.0.0.1:1/movie/u/p/7.mp4", false, addedTimestamp = 5)), emptyList())
        // A trial start 15 days back ends the 14-day trial, and the stored key is one the licence
        // server refuses at renewal.
        prefs.edit().putLong("ts", daysAgo(15)).putString("key", "ABCDEFGHJKLMNPQR").commit()

        // A TV has no touch screen: D-pad focus as in the host.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (_, screen) = app.start()
        assertEquals(LicenseState.FREE, LicenseManager.state)
        // renewIfDue at the start: the server refuses the stored key (403), which the app drops.
        repeat(50) { if (prefs.getString("key", null) != null) { screen.idle(100); Thread.sleep(50) } }
        // The log holds the renewal alone, so nothing else was requested from the logged hosts at
        // start.
        assertEquals(listOf("POST license.example/api/renew"), log.lines)
        assertNull(prefs.getString("key", null))

        // Live tab, from the channel past the small picture: the lock in place of the programme guide.
        screen.press(RIGHT, DOWN, OK)
        // Two windows are the activity's own and the licence dialog's.
        assertEquals("licence dialog over the guide's lock", 2, screen.windows().size)
        // Sidebar, movies tab: the lock; its card opens the licence dialog.
        screen.press(BACK, LEFT, LEFT, LEFT, DOWN, OK, OK)
        assertEquals("licence dialog over the movies' lock", 2, screen.windows().size)

        runBlocking {
            // A key that is not 16 characters is refused locally, as the unchanged request count
            // on the next line shows.
            assertEquals("Der Lizenzschlüssel besteht aus 16 Zeichen (XXXX-XXXX-XXXX-XXXX).", LicenseManager.activate("abcd-efgh"))
            assertEquals("a malformed key makes no request", 1, log.lines.size)
            // A well-formed key reaches /api/activate and is refused there, leaving the state FREE
            // and storing no token.
            assertEquals("Dieser Lizenzschlüssel ist ungültig.", LicenseManager.activate("abcd-efgh-jklm-npqr"))
        }
        assertEquals("POST license.example/api/activate", log.lines.last())
        assertEquals(LicenseState.FREE, LicenseManager.state)
        assertNull(prefs.getString("tok", null))
    }

    /** Sets both stores of the trial start (and the clock mark), then reads the state as at a start. */
    private fun startWith(prefsStart: Long?, fileStart: String?, seen: Long? = null): Pair<LicenseState, Int> {
        // commit, not apply, writes synchronously so init below reads the new values. A null
        // argument leaves that entry absent after clear.
        prefs.edit().clear().apply { prefsStart?.let { putLong("ts", it) }; seen?.let { putLong("seen", it) } }.commit()
        if (fileStart == null) backup.delete() else backup.writeText(fileStart)
        // init reads both stores, so each call gives the state as it would be at a fresh start.
        LicenseManager.init(context)
        return LicenseManager.state to LicenseManager.trialDaysLeft
    }

    @Test
    fun trialStartIsTheEarliestOfBothStoresAndTheClockNeverRunsBack() {
        assertEquals(LicenseState.TRIAL to 14, startWith(null, null))
        assertEquals(LicenseState.TRIAL to 11, startWith(daysAgo(3), null))
        // The older start wins in either direction: 15 days back ends the trial whether it sits in
        // the file or in the preferences.
        assertEquals(LicenseState.FREE to 0, startWith(daysAgo(3), daysAgo(15).toString()))
        assertEquals(LicenseState.FREE to 0, startWith(daysAgo(15), daysAgo(3).toString()))
        // "kaputt" does not parse as a time, so only the 3-day preference start counts, leaving 11
        // days.
        assertEquals("an unreadable copy counts as missing", LicenseState.TRIAL to 11, startWith(daysAgo(3), "kaputt"))
        // Clearing the preferences does not start the trial again: the file copy keeps the start.
        startWith(null, daysAgo(15).toString())
        // The file already holds a start, so no new start is written to the preferences.
        LicenseManager.startTrialIfNeeded()
        assertEquals(LicenseState.FREE, LicenseManager.state)
        assertEquals(0L, prefs.getLong("ts", 0L))
        // A clock set back 13 days behind the highest time seen does not lengthen the trial.
        val seen = System.currentTimeMillis() + 13 * DAY
        assertEquals(LicenseState.FREE to 0, startWith(daysAgo(2), null, seen))
        assertEquals(seen, prefs.getLong("seen", 0L))
    }

    @Test
    fun malformedAndForeignSignedTokensAreRefusedAndTheKeyShowsMasked() {
        startWith(daysAgo(15), null)
        // The payload names this device and an expiry a year ahead, so only its form or its
        // signature can make the token fail.
        val payload = JSONObject().put("d", LicenseManager.deviceId()).put("exp", System.currentTimeMillis() + 365 * DAY).put("m", 5)
            .toString().toByteArray()
        // A freshly generated P-256 key pair, unrelated to any key in the app, signs the payload
        // with SHA256withECDSA.
        val foreignKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(foreignKey); update(payload) }.sign()
        fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // There are three tokens: one without dots, one with an extra third part, and one
        // correctly shaped but signed with the foreign key. Each must leave the state FREE.
        for (token in listOf("kein-token", "${b64(payload)}.${b64(signature)}.x", "${b64(payload)}.${b64(signature)}")) {
            prefs.edit().putString("tok", token).commit()
            LicenseManager.refresh()
            assertEquals(token, LicenseState.FREE, LicenseManager.state)
        }
        assertFalse(LicenseManager.isPremium)

        prefs.edit().putString("key", "ABCDEFGHJKLMNPQR").commit()
        // A 16-character key shows its last four characters behind bullets, while the 3-character
        // key shows as empty.
        assertEquals("••••-••••-••••-NPQR", LicenseManager.maskedKey())
        prefs.edit().putString("key", "ABC").commit()
        assertEquals("", LicenseManager.maskedKey())
    }

    @Test
    fun aFirstProviderThatFailsToLoadShowsTheErrorLoadsNothingAndStartsTheTrial() {
        // The panel is created before the app starts so that panel.base can be typed into the
        // dialog.
        val panel = XtreamStandIn(File("stubs/data/xtream-a")).also { stopAfter += it }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (activity, screen) = app.start()
        // Disclaimer, the welcome screen's dialog: name, server, user and a wrong password; "Speichern & laden".
        screen.press(OK, OK); screen.type("Demo")
        screen.press(DOWN); screen.type(panel.base)
        screen.press(DOWN); screen.type("demo")
        screen.press(RIGHT); screen.type("falsch")
        // Down three times, Left and OK reach the save-and-load button.
        screen.press(DOWN, DOWN, DOWN, LEFT, OK)
        screen.settleUntil { activity.state.loadingModalDoneText.value != null }
        val state = activity.state
        assertTrue(state.loadingModalDoneText.value!!.startsWith("Fehler: "))
        // A failed first load leaves the live list, the movie list and the live cache empty, and
        // selects no stream.
        assertTrue(state.liveChannels.value.isEmpty() && state.vodMovies.value.isEmpty() && state.storage.loadLiveCache().isEmpty())
        assertEquals("", state.activeStreamUrl.value)
        // The trial start is written to both stores even though the load failed.
        assertTrue("the trial has started", prefs.getLong("ts", 0L) > 0L && backup.exists())
    }

    @Test
    fun afterTheTrialTheSearchTunesChannelsButOffersNoMovieSeriesOrPlexTitle() {
        val log = RequestLog()
        val panel = XtreamStandIn(File("stubs/data/xtream-a"), log = log).also { stopAfter += it }
        val plex = PlexStandIn(File("stubs/data/plex"), 0, log).also { stopAfter += it }
        val storage = AppStorage(context)
        storage.setDisclaimerAccepted(true)
        storage.setMediaServerUrl(plex.base)
        storage.setMediaServerToken(plex.token)
        storage.savePlaylists(listOf(PlaylistAccount("acc_1", "Demo", panel.m3uUrl, "")))
        storage.setActivePlaylistId("acc_1")
        val load = runBlocking { MediaRepository.parseFullM3u(panel.m3uUrl) }
        storage.saveAllCaches(load.liveChannels, load.vodMovies, load.vodSeries)
        prefs.edit().putLong("ts", daysAgo(15)).commit()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (activity, screen) = app.start()
        // Sidebar, "Suche (IPTV & Plex)", "rt" (Sport1 HD, Eurosport 1, the movie "Die letzte Fahrt"), then the first hit.
        screen.press(LEFT, LEFT, DOWN, DOWN, DOWN, DOWN, OK)
        screen.type("rt")
        // Waits on both the looper and the wall clock before the results are navigated.
        screen.idle(1500); Thread.sleep(1000)
        screen.press(DOWN, OK)
        screen.settleUntil { activity.state.activeChannel.value.name == "Sport1 HD" }
        // No request may fetch movie info or touch Plex search or libraries. The whole log goes
        // into the failure message.
        assertTrue(log.lines.toString(), log.lines.none { "get_vod_info" in it || "/hubs/search" in it || "/library/" in it })
    }

    @Test
    fun afterTheTrialOnlyTheActivePlaylistIsUsed() {
        val log = RequestLog()
        val a = XtreamStandIn(File("stubs/data/xtream-a"), log = log).also { stopAfter += it }
        val b = XtreamStandIn(File("stubs/data/xtream-b"), log = log).also { stopAfter += it }
        val storage = AppStorage(context)
        storage.setDisclaimerAccepted(true)
        storage.savePlaylists(listOf(PlaylistAccount("acc_a", "Demo", a.m3uUrl, ""), PlaylistAccount("acc_b", "Zweit", b.m3uUrl, "")))
        storage.setActivePlaylistId("acc_a")
        // A merge switched on during the trial, its merged list cached.
        storage.setMergePlaylists(true)
        // This id contains ':', which the check below uses to spot entries from the merged list.
        storage.saveAllCaches(listOf(TvChannel("acc_b:9001", "Nur B", "Sport", "", "${b.base}/live/zweit/passwort/9001.ts")), emptyList(), emptyList())
        // A snapshot for B with a channel of the same name gives failover a possible source on B.
        Failover.saveSnapshot(context, "acc_b", "Zweit", listOf(TvChannel("9001", "Sport1 HD", "Sport", "", "${b.base}/live/zweit/passwort/9001.ts")))
        prefs.edit().putLong("ts", daysAgo(15)).commit()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val (activity, screen) = app.start()
        val s = activity.state
        screen.settleUntil { s.loadingModalDoneText.value != null }
        assertFalse("the merge is off", storage.getMergePlaylists())
        assertTrue("the active playlist alone", s.liveChannels.value.isNotEmpty() && s.liveChannels.value.none { ":" in it.id })

        // Sport1 HD fails on A: the retries, but no switch to B's source.
        ChannelSelectAction(s.liveChannels.value.first { it.name == "Sport1 HD" }, storage, s.activeChannel, s.activeStreamUrl, s.playTriggerCounter, androidx.compose.runtime.mutableStateOf(false))()
        // Three requests for A's 201 stream show the retries. Afterwards the active URL must still
        // be A's.
        screen.settleUntil { log.lines.count { it.endsWith("/live/demo/geheim/201.ts") } >= 3 }
        screen.idle(1000)
        assertTrue(s.activeStreamUrl.value.endsWith("/live/demo/geheim/201.ts"))

        // Settings, "Anbieter": the refresh button of "Zweit" opens the licence dialog instead of loading it.
        screen.press(OK, LEFT, LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, OK, RIGHT, RIGHT, OK)
        assertEquals("licence dialog", 2, screen.windows().size)
        // No request at all may reach B's host, neither from failover nor from the refresh button.
        assertTrue(log.lines.toString(), log.lines.none { b.base.removePrefix("http://") in it })
    }

    @Test
    fun theStartHostWritesTheTrialStartOnlyAsATimeInThePast() {
        val steps = File.createTempFile("licence", ".steps").apply { deleteOnExit() }
        // RunHost.run must refuse each of these step lines with IllegalStateException.
        for (line in listOf("prefs tp_lic ts 99999999999999", "prefs tp_lic seen now-1d", "prefs tp_lic tok x")) {
            steps.writeText(line)
            // RunHost reads its steps from the file named by the run.steps property.
            System.setProperty("run.steps", steps.path)
            val refused = runCatching { com.example.tiviplex.host.RunHost().run() }.exceptionOrNull()
            assertTrue(line, refused is IllegalStateException)
        }
        System.clearProperty("run.steps")
        // None of the refused lines may have left a trial start in the preferences.
        assertEquals(0L, prefs.getLong("ts", 0L))
    }

    /**
     * This is the number of milliseconds per day: 24 × 60 × 60 × 1000.
     */
    private companion object { const val DAY = 86_400_000L }
}
