/*
 * Starts MainActivity over two XtreamStandIn panels that share one RequestLog, and checks playback
 * through what the panels were asked for. It covers tuning by OK, digits and the drawer, failover
 * to the other provider, the order of catch-up candidates and the aspect stored by the track menu.
 * The other tests call the key handlers, the health listener, the catch-up URL builder and
 * starter, and Failover directly, passing Compose state objects they read back afterwards and a
 * TiviPlayer proxy that records calls. start() seeds storage before app.start because the app
 * reads its caches at launch. panelA is a temporary copy of xtream-a and is deleted with the
 * panels in close.
 */
package com.example.tiviplex

import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKey
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.tiviplex.host.AppRun
import com.example.tiviplex.host.Screen
import java.io.File
import java.lang.reflect.Proxy
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.RequestLog
import stubs.XtreamStandIn

/** J4 (playback, failover), J5 (catch-up), J6 (track menu) and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaybackTest {
    /**
     * One log serves both panels, so a test can tell from the path which panel was asked.
     */
    private val log = RequestLog()
    /** Provider A's panel opened by a separator entry, as panels list them; its name is all tags and symbols. */
    private val panelA = java.nio.file.Files.createTempDirectory("xtream-a").toFile().also { dir ->
        File("stubs/data/xtream-a").copyRecursively(dir, overwrite = true)
        // rows[0] is the header and stays first.
        val rows = File(dir, "live_streams.tsv").readLines()
        // The extra row goes right after the header, with stream id 900 and num 0, ahead of every
        // real channel.
        File(dir, "live_streams.tsv").writeText((listOf(rows[0], "900\t0\t##### DE HD #####\t1\t\t0\t0\t0") + rows.drop(1)).joinToString("\n"))
    }
    private val a = XtreamStandIn(panelA, log = log)
    private val b = XtreamStandIn(File("stubs/data/xtream-b"), log = log)
    private val app = AppRun()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @After fun close() { app.close(); a.close(); b.close(); panelA.deleteRecursively() }

    /**
     * Gives the stream URL of the given id on panel A, with A's demo/geheim credentials.
     */
    private fun live(id: String) = "${a.base}/live/demo/geheim/$id.ts"

    /** MainActivity on provider A's stored channels and guide; ZDF is marked catch-up though A keeps no archive of it. */
    private fun start(): Pair<MainActivity, Screen> {
        val storage = AppStorage(ctx)
        storage.setDisclaimerAccepted(true)
        storage.savePlaylists(listOf(PlaylistAccount("acc_a", "Demo", a.m3uUrl, ""), PlaylistAccount("acc_b", "Zweit", b.m3uUrl, "")))
        storage.setActivePlaylistId("acc_a")
        // Of the four channels, only Das Erste and ZDF get a guide id and the catch-up arguments.
        storage.saveAllCaches(listOf(
            TvChannel("c_1", "Das Erste HD", "Nachrichten", "", live("101"), "daserste.de", true, 7),
            TvChannel("c_2", "ZDF HD", "Nachrichten", "", live("102"), "zdf.de", true, 7),
            TvChannel("c_3", "Tagesschau24", "Nachrichten", "", live("103")),
            TvChannel("c_4", "Sport1 HD", "Sport", "", live("201")),
        ), emptyList(), emptyList())
        // Times are relative to now, so the guide always has a past and a running programme.
        val now = System.currentTimeMillis()
        // Keys are the guide ids without the dot. Das Erste has one programme that ended an hour
        // ago and one running until 30 minutes ahead, and ZDF has one running now.
        storage.saveEpgCache(mapOf(
            "daserstede" to listOf(EpgProgram("Tagesschau am Mittag", now - 7_200_000, now - 3_600_000), EpgProgram("Tatort", now - 3_600_000, now + 1_800_000)),
            "zdfde" to listOf(EpgProgram("heute journal", now - 1_800_000, now + 1_800_000)),
        ))
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Lets the start settle for one second on both clocks before any key is pressed.
        return app.start().also { it.second.pass(1000) }
    }

    /** Runs on both clocks (Compose's delays use the wall clock), drawing (so laying out) the window every 100 ms. */
    private fun Screen.pass(ms: Long = 300) = repeat((ms / 100).toInt()) { idle(100); Thread.sleep(100) }
    /**
     * This member press shadows the file-level Screen.press, pausing 300 ms on both clocks after
     * each key.
     */
    private fun Screen.press(vararg codes: Int) = codes.forEach { key(it); pass() }
    /**
     * Matches by suffix, so the host and port of either panel do not matter.
     */
    private fun requested(path: String) = log.lines.any { it.endsWith(path) }
    /**
     * Searches the view tree depth-first. A non-group view contributes no children, and the search
     * does not look inside a frame it has found.
     */
    private fun frames(v: View): List<AspectRatioFrameLayout> =
        if (v is AspectRatioFrameLayout) listOf(v) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { frames((v as ViewGroup).getChildAt(it)) }

    @Test
    fun channelPlaysFullscreenDigitsAndDrawerTuneOthers() {
        val (activity, screen) = start()
        val active = activity.state.activeChannel
        // Channel 1 is tuned at start.
        assertTrue(requested("/live/demo/geheim/101.ts"))
        screen.press(KEYCODE_DPAD_CENTER, KEYCODE_2) // OK on the playing channel: fullscreen; then channel 2
        // Two seconds give the digit entry time to take effect.
        screen.pass(2000)
        assertEquals("c_2", active.value.id)
        assertTrue(requested("/live/demo/geheim/102.ts"))
        // Left opens the drawer, Down moves to Tagesschau24, and OK tunes it.
        screen.press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("c_3", active.value.id)
        assertTrue(requested("/live/demo/geheim/103.ts"))
    }

    @Test
    fun previewTurnedFullscreenAndBackLeavesTheFocusOnTheChannelList() {
        val (activity, screen) = start()
        // Right to the programmes, up to the small picture, OK: fullscreen; Back; Down + OK tune ZDF HD.
        screen.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertEquals("c_2", activity.state.activeChannel.value.id)
    }

    @Test
    fun failingStreamEndsOnAnotherProvidersSource() {
        val alt = "${b.base}/live/zweit/passwort/9001.ts"
        // B's snapshot lists Sport1 HD at alt, the source the failing stream on A is expected to
        // end on.
        Failover.saveSnapshot(ctx, "acc_b", "Zweit", listOf(TvChannel("b_1", "Sport1 HD", "Sport", "", alt)))
        val (activity, screen) = start()
        val s = activity.state
        // last() is Sport1 HD, the fourth stored channel.
        ChannelSelectAction(s.liveChannels.value.last(), s.storage, s.activeChannel, s.activeStreamUrl, s.playTriggerCounter, mutableStateOf(false))()
        // Polls up to 50 passes of 300 ms until the stream switches to B.
        repeat(50) { if (s.activeStreamUrl.value != alt) screen.pass() }
        assertEquals(alt, s.activeStreamUrl.value)
        assertTrue(requested("/live/zweit/passwort/9001.ts"))
    }

    @Test
    fun pastProgrammePlaysTimeshiftAndFailedCandidatesFallBackInOrder() {
        val (_, screen) = start()
        // Right, Down and OK pick Das Erste's past programme.
        screen.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        screen.pass(1000)
        // Duration 60 matches that programme, which ran from two hours ago to one hour ago.
        assertTrue(Regex("/timeshift/demo/geheim/60/[0-9:-]+/101\\.ts$").containsMatchIn(log.lines.first { "timeshift" in it }))

        // Back leaves fullscreen and Down moves to ZDF.
        screen.press(KEYCODE_BACK, KEYCODE_DPAD_DOWN) // ZDF
        screen.pass(600)
        screen.press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        // Five seconds leave time for the first candidate to fail and the next one to be tried.
        screen.pass(5000)
        val tried = log.lines.filter { "timeshift" in it && ("/102.ts" in it || "stream=102" in it) }.distinct()
        // distinct() drops repeated requests for one URL. The path form must come first and the
        // timeshift.php form second.
        assertTrue(tried.toString(), tried.size >= 2 && "/timeshift/demo/geheim/60/" in tried[0] && "/streaming/timeshift.php?" in tried[1])
    }

    @Test
    fun trackMenuStoresAspectPerChannelAndSurfaceFollows() {
        val (activity, screen) = start()
        screen.press(KEYCODE_DPAD_CENTER, KEYCODE_MENU, KEYCODE_DPAD_DOWN) // no audio rows: focus on the aspect
        // One Down in the menu stores aspect mode 1 for c_1 and for no other channel.
        assertEquals(mapOf("c_1" to 1), activity.state.storage.getAspectMap())
        // A second start of the app reads the stored map back into the player surface.
        val decor = app.start().first.window.decorView
        assertEquals("read back at the next start", AspectRatioFrameLayout.RESIZE_MODE_FILL, frames(decor).single().resizeMode)
    }

    /**
     * Builds a Compose key-down with the given repeat count, which the scrub handler reads.
     */
    private fun down(code: Int, repeat: Int = 0) = ComposeKey(KeyEvent(0, 0, ACTION_DOWN, code, repeat))

    /** A TiviPlayer that only records the calls it gets. */
    private fun recorder(calls: MutableList<String>) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TiviPlayer::class.java)) { _, m, args ->
        calls += m.name + (args?.joinToString(",", "(", ")") ?: "")
        // A proxy cannot return null for a primitive return type, so Int, Long and Boolean calls
        // get zero or false.
        when (m.returnType) { Int::class.javaPrimitiveType -> 0; Long::class.javaPrimitiveType -> 0L; Boolean::class.javaPrimitiveType -> false; else -> null }
    } as TiviPlayer

    @Test
    fun playerBoxKeysByDrawerAndVod() {
        val tick = mutableIntStateOf(0)
        val drawer = mutableStateOf(false); val hud = mutableStateOf(false); val menu = mutableStateOf(false)
        val vod = mutableStateOf<String?>(null); val entry = mutableStateOf("")
        val keys = PlayerBoxKeyHandler(FocusRequester(), tick, drawer, hud, menu, vod, entry)
        fun k(code: Int) = keys(down(code))
        // A key-up event is not consumed.
        assertFalse("key-up", keys(ComposeKey(KeyEvent(ACTION_UP, KEYCODE_1))))
        (1..5).forEach { k(KEYCODE_0 + it) }
        k(KEYCODE_NUMPAD_7)
        assertEquals("last four digits", "3457", entry.value)
        // OK shows the HUD and Menu opens the menu.
        k(KEYCODE_DPAD_CENTER); k(KEYCODE_MENU)
        assertTrue(hud.value && menu.value)
        menu.value = false; entry.value = ""

        // In live, Left opens the drawer and consumes the key.
        assertTrue(k(KEYCODE_DPAD_LEFT) && drawer.value)
        // While the drawer is open, these keys pass through unconsumed and change neither the
        // entry nor the menu.
        listOf(KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_MENU, KEYCODE_5)
            .forEach { assertFalse("the drawer keeps $it", k(it)) }
        assertTrue(entry.value == "" && !menu.value && hud.value)
        assertTrue(k(KEYCODE_DPAD_LEFT) && !drawer.value)
        assertFalse("Right in live", k(KEYCODE_DPAD_RIGHT))

        // With a VOD title set, Left shows the HUD instead of opening the drawer.
        vod.value = "Film"; hud.value = false
        assertTrue(k(KEYCODE_DPAD_LEFT) && hud.value && !drawer.value)
        assertFalse("HUD shown: Right goes on to scrubbing", k(KEYCODE_DPAD_RIGHT))
        // In VOD a digit is not consumed and starts no entry.
        assertFalse(k(KEYCODE_3))
        assertEquals("", entry.value)
        // There are 19 key-downs: six digits, OK, Menu, Left, five drawer keys, Left, Right, Left,
        // Right and 3. The key-up is not counted.
        assertEquals("every key-down counts", 19, tick.intValue)
    }

    @Test
    fun vodScrubStepsGrowAndStayInBounds() {
        val calls = mutableListOf<String>()
        val scrub = mutableStateOf<Long?>(null)
        // Scrubbing is enabled at position 60 000 ms of 200 000 ms.
        val keys = VodScrubKeyHandler(true, {}, scrub, mutableLongStateOf(60_000), mutableLongStateOf(200_000), recorder(calls))
        // The step grows with the repeat count: 10 s at 0, 30 s at 2 and 60 s at 6. At 13 the
        // result is clamped to the duration.
        assertEquals(listOf(70_000L, 100_000L, 160_000L, 200_000L), listOf(0, 2, 6, 13).map { keys(down(KEYCODE_DPAD_RIGHT, it)); scrub.value })
        // Two Left presses at repeat 13, starting from 200 000, reach the floor of 0.
        repeat(2) { keys(down(KEYCODE_DPAD_LEFT, 13)) }
        assertEquals(0L, scrub.value)
        // OK seeks to the scrub position and then clears it.
        assertTrue(keys(down(KEYCODE_DPAD_CENTER)))
        assertEquals(listOf("seekTo(0)"), calls)
        assertEquals(null, scrub.value)
        // Up is not consumed by the scrub handler.
        assertFalse(keys(down(KEYCODE_DPAD_UP)))
        // A handler created disabled consumes nothing.
        assertFalse("off", VodScrubKeyHandler(false, {}, scrub, mutableLongStateOf(0), mutableLongStateOf(1), recorder(calls))(down(KEYCODE_DPAD_RIGHT)))
    }

    @Test
    fun healthRetriesAtMostTwiceUntilReady() {
        val calls = mutableListOf<String>(); val errors = mutableListOf<String>()
        // stalls starts at 4 so that its reset on READY shows.
        val retries = mutableIntStateOf(0); val stalls = mutableIntStateOf(4); var buffering = false
        val url = mutableStateOf("http://x/1.ts")
        val health = PlayerHealthListener({ buffering = it }, stalls, retries, mutableStateOf({ t: String -> errors += t }), recorder(calls), url)
        // Each of the three errors is reported, but only the first two trigger prepare.
        repeat(3) { health.onError("Wiedergabefehler: X") }
        assertEquals(2, calls.count { it == "prepare" })
        assertEquals(3, errors.size)
        assertEquals("Wiedergabefehler: X", PlayerDiag.lastError)
        health.onState(Player.STATE_BUFFERING); assertTrue(buffering)
        health.onState(Player.STATE_READY)
        // READY clears retries and stalls, reports an empty error text and ends buffering.
        assertEquals(listOf(0, 0, "", false), listOf(retries.intValue, stalls.intValue, errors.last(), buffering))
        // With no stream URL, an error triggers no prepare.
        url.value = ""; health.onError("Y")
        assertEquals("no stream, no retry", 2, calls.count { it == "prepare" })
    }

    @Test
    fun catchupUrlFormsAndStarterOrder() {
        // The default zone is saved here and restored in finally, since the URLs carry local time.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            val start = 1_704_110_400_000L // 2024-01-01 12:00 UTC
            val prog = EpgProgram("Film", start, start + 30 * 60_000)
            val ch = TvChannel("c", "X", "", "", "http://h/live/u/p/55.ts", catchupId = "77", streamId = "55")
            fun ts(t: String, id: String) = "http://h/timeshift/u/p/30/2024-01-01:$t/$id.ts"
            fun php(t: String, id: String) = "http://h/streaming/timeshift.php?username=u&password=p&stream=$id&start=2024-01-01:$t&duration=30"
            // Expected order: the 13-00 forms for stream 55 (from the id list passed), then for
            // catchupId 77, then the 12-00 forms for 55. Each pair is a timeshift path followed by
            // a timeshift.php query, both with duration 30 for the 30-minute programme.
            val urls = listOf(ts("13-00", "55"), php("13-00", "55"), ts("13-00", "77"), php("13-00", "77"), ts("12-00", "55"), php("12-00", "55"))
            assertEquals(urls, MediaRepository.buildCatchupStreamUrls(ch, prog, "http://h/get.php?username=u&password=p", listOf("55")))
            // Without the id list, the first candidate carries catchupId 77. Here the programme
            // lasts only one minute.
            assertEquals("credentials from the stream path, 15 minutes at least", "http://h/timeshift/u/p/15/2024-01-01:13-00/77.ts",
                MediaRepository.buildCatchupStreamUrls(ch, prog.copy(endMillis = start + 60_000), "http://other/list.m3u").first())

            val queue = mutableListOf<String>(); val error = mutableStateOf(""); val fallback = mutableStateOf<String?>(null)
            val title = mutableStateOf<String?>(null); val url = mutableStateOf("live"); val full = mutableStateOf(false)
            // Builds a CatchupStarter with one account whose URL carries u and p, and runs it in
            // runBlocking's scope.
            fun play(c: TvChannel) = runBlocking {
                CatchupStarter(c, prog, queue, mutableStateOf(listOf(PlaylistAccount("p", "P", "http://h/get.php?username=u&password=p", ""))), mutableStateOf("p"),
                    mutableStateOf(""), error, fallback, title, mutableStateOf<String?>("id"), url, mutableIntStateOf(0), full, mutableStateOf(false))(this)
            }
            play(ch)
            assertEquals("first plays, second falls back, the rest queue", urls, listOf(url.value, fallback.value) + queue)
            assertTrue(title.value == "Catch-up: Film" && full.value)
            url.value = "live"; full.value = false
            // An rtsp URL yields no candidates: the error is set, and the live URL and fullscreen
            // stay as they were.
            play(ch.copy(streamUrl = "rtsp://cam/1"))
            assertEquals("Catch-up nicht möglich: Stream-Adresse nicht erkannt (?)", error.value)
            assertTrue(url.value == "live" && !full.value)
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun failoverKeysAndAlternatives() {
        // keyOf drops language prefixes, bracket and parenthesis tags and a trailing HD, then
        // lowercases and removes spaces. A name that is only HD keeps it.
        assertEquals(listOf("daserste", "sport1", "skysportnews", "hd"), listOf("DE: Das Erste HD", "[FHD] Sport1 (Backup)", "EN| Sky Sport News HD", "HD").map(Failover::keyOf))
        // p1 has no snapshot yet.
        assertTrue(Failover.needsSnapshot(ctx, "p1"))
        Failover.saveSnapshot(ctx, "p1", "Eins", listOf(TvChannel("1", "Sport1 HD", "", "", "http://a/1")))
        Failover.saveSnapshot(ctx, "p2", "Zwei", listOf(TvChannel("2", "DE: Sport1", "", "", "http://a/1"), TvChannel("3", "Sport1 FHD", "", "", "http://b/3")))
        assertFalse(Failover.needsSnapshot(ctx, "p1"))
        // Backdates p1's snapshot file by 25 hours.
        File(ctx.filesDir, "fo_p1.txt").setLastModified(System.currentTimeMillis() - 25 * 3_600_000L)
        assertTrue("a day old", Failover.needsSnapshot(ctx, "p1"))
        // p3 has no snapshot.
        Failover.rebuild(ctx, listOf("p1", "p2", "p3").map { PlaylistAccount(it, it, "", "") })
        // Seen from p1, p2's "DE: Sport1" shares the current URL and is left out, leaving only
        // Sport1 FHD.
        assertEquals("own list and the same URL left out", listOf(Failover.Alt("p2", "Zwei", "Sport1 FHD", "http://b/3")), Failover.alternatives("Sport1", "http://a/1", "p1"))
        // Seen from p2, the lookup finds p1's channel, whose URL differs from the current one.
        assertEquals(listOf("http://a/1"), Failover.alternatives("Sport1 HD", "http://b/3", "p2").map { it.url })
        // A name that no snapshot holds yields no alternatives.
        assertEquals(emptyList<Failover.Alt>(), Failover.alternatives("Kika", "", "p1"))
    }
}
