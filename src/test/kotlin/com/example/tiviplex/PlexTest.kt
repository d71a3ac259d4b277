/*
 * Checks Plex sign-in, section browsing, playback and metadata handling in MainActivity against a
 * PlexStandIn and an XtreamStandIn. The UI tests press D-pad keys through AppRun's Screen, then
 * wait until RequestLog shows the expected request. The other tests call fetchPlexSections, the
 * page loaders, parsePlexMetadataObject, discoverPlexServerUrl and pollPlexPin directly. Both
 * servers write into the same log. Every server and HttpsHosts created goes into closing, and
 * stop() shuts them all after the app.
 */
package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_DPAD_CENTER as OK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.AppRun
import com.example.tiviplex.host.Screen
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.HttpsHosts
import stubs.PlexStandIn
import stubs.RequestLog
import stubs.XtreamStandIn

/** J10-J12: Plex sign-in, library and shows against the Plex and plex.tv stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlexTest {
    /**
     * Supplies fresh folders for the tests that write their own data files.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Shared by plex and every HttpsHosts, so one list holds all requests in order.
     */
    private val log = RequestLog()
    private val plex = PlexStandIn(File("stubs/data/plex"), 0, log)
    private val panel = XtreamStandIn(File("stubs/data/xtream-a"))
    /**
     * hosts() and tests add more servers here, so stop() closes everything a test opened.
     */
    private val closing = mutableListOf<AutoCloseable>(plex, panel)
    private val app = AppRun()

    /**
     * The app closes first, then the servers it may still be calling.
     */
    @After fun stop() { app.close(); closing.forEach { it.close() } }

    /**
     * Serves data's files as the HTTPS hosts (plex.tv among them) and routes Plex calls to plex;
     * it is registered for closing.
     */
    private fun hosts(data: File = File("stubs/data")) = HttpsHosts(data, plex, log).also { closing += it }

    /**
     * Drops the query string, so a path matches whatever token or paging parameters are sent.
     */
    private fun requested(path: String) = log.lines.any { it.substringBefore('?').endsWith(path) }
    /**
     * The stream URL a played Plex part must have, with the server's token appended.
     */
    private fun part(key: String) = "${plex.base}/library/parts/$key/file.ts?X-Plex-Token=${plex.token}"

    /** MainActivity on the panel's provider (signed in to the Plex stand-in or not), the sidebar's "Plex / Cloud" opened. */
    private fun plexTab(signedIn: Boolean = true): Pair<MainActivity, Screen> {
        // storeProvider sets up the panel as the active provider and returns its storage, which is
        // then used for the Plex settings.
        val storage = storeProvider(panel)
        // With signedIn, the URL and token are stored before start, so the tab opens as already
        // linked.
        if (signedIn) { storage.setMediaServerUrl(plex.base); storage.setMediaServerToken(plex.token) }
        // Two LEFTs open the sidebar; three DOWNs reach "Plex / Cloud"; OK opens it.
        return app.start().also { it.second.press(LEFT, LEFT, DOWN, DOWN, DOWN, OK) }
    }

    @Test
    fun pinSignInStoresTokenAndServerOnceLinkedThenShowsTheSections() {
        val hosts = hosts()
        val (activity, screen) = plexTab(signedIn = false)
        screen.press(OK)   // "Mit Plex-Code anmelden"
        // Waits until the app has requested a PIN, then links that code as if approved on a phone.
        screen.settleUntil { hosts.newestPinCode() != null }
        assertTrue(hosts.link(hosts.newestPinCode()!!))
        val storage = activity.state.storage
        // The server URL is stored only once polling has seen the linked PIN.
        screen.settleUntil { storage.getMediaServerUrl().isNotEmpty() }
        assertEquals(listOf(plex.token, plex.base, MediaServerType.PLEX), listOf(storage.getMediaServerToken(), storage.getMediaServerUrl(), storage.getServerType()))
        // Being linked leads on to loading the sections.
        screen.settleUntil { requested("/library/sections") }
    }

    @Test
    fun sectionFilteredByGenreChipPlaysAMovieAndKeepsItsPosition() {
        val (activity, screen) = plexTab()
        // "Filme" below "Weiterschauen": its first page.
        screen.press(DOWN, OK)
        // Waits for the section request; settle() then lets the first page render before keys move
        // focus.
        screen.settleUntil { requested("/library/sections/1/all") }
        screen.settle()
        // Right to the genre chips, "Action": of the four only "Der Sturm" stays; its details, play.
        screen.press(RIGHT, RIGHT, OK, DOWN, OK)
        screen.settle()
        screen.press(OK)
        screen.playsAndKeepsPosition(activity, log, part("1002"), "px_1002", resumed = false)
    }

    @Test
    fun showDetailsSecondSeasonEpisodePlaysAndKeepsItsPosition() {
        // Stores progress for ep_2021 (1,200,000 of 2,700,000 ms) before start, so resumed = true
        // is expected for that episode.
        AppStorage(ApplicationProvider.getApplicationContext()).saveVodProgress("ep_2021", 1_200_000, 2_700_000)
        val (activity, screen) = plexTab()
        // "Serien": its first page; the show's details (CloudDetail) with its episodes.
        screen.press(DOWN, DOWN, OK)
        screen.settleUntil { requested("/library/sections/2/all") }
        screen.press(RIGHT, DOWN, OK)
        // allLeaves lists every episode of show 2001; the season buttons depend on it.
        screen.settleUntil { requested("/library/metadata/2001/allLeaves") }
        screen.settle()
        // First episode focused; right, up to the buttons, down to "Staffel 2" (focus selects it), down to its episode.
        screen.press(RIGHT, UP, DOWN, DOWN, OK)
        screen.playsAndKeepsPosition(activity, log, part("2021"), "ep_2021", resumed = true)
    }

    @Test
    fun sectionsLoadTheirFirstPageThenTheNextUntilAllAreThere() = runBlocking {
        val dir = tmp.newFolder()
        File(dir, "token.txt").writeText("tok")
        // Section 3 is of type artist, which fetchPlexSections drops.
        File(dir, "sections.tsv").writeText("key\ttitle\ttype\n1\tFilme\tmovie\n3\tMusik\tartist\n")
        // Items 1 to 60 in section 1, each with genre Drama; item n is "Film n".
        File(dir, "items.tsv").writeText("header\n" + (1..60).joinToString("") { "$it\t1\tmovie\tFilm $it\t2020\t\t7\t1000\t0\t0\t$it\t\t\t\tDrama\tg$it\t1\n" })
        val big = PlexStandIn(dir, 0, log).also { closing += it }
        val sections = mutableStateOf<List<PlexSectionInfo>>(fetchPlexSections(big.base, "tok"))
        assertEquals("music is left out", listOf("Filme"), sections.value.map { it.title })
        // The genre starts as "Drama" to show that loading a section clears the filter.
        val key = mutableStateOf<String?>(null); val sort = mutableStateOf("recentlyAdded"); val genre = mutableStateOf<String?>("Drama")
        val loading = mutableStateOf(false); val items = mutableStateOf<List<CloudMovie>>(emptyList()); val total = mutableIntStateOf(0)
        coroutineScope {
            // coroutineScope returns only once every coroutine launched in this is done, so the
            // asserts see the finished page.
            plexOnDemandHubScreenLoadSection(this, key, sort, genre, big.base, "tok", loading, items, total, sections, "1", plexSortQuery(sort))
        }
        // The first page holds 50 of 60 items. The first item is "Film 60", the newest under
        // recentlyAdded.
        assertEquals(listOf(50, 60), listOf(items.value.size, total.intValue))
        assertEquals("Film 60", items.value.first().title)
        assertEquals("the filter is cleared, the genres land on the section", listOf(null, listOf("Drama")), listOf(genre.value, sections.value[0].genres))
        // The first call fetches Start=50 and brings items to 60. The second finds items equal to
        // total and requests nothing.
        coroutineScope { loadNextPageIfNeeded(this, loading, key, items, total, sections, big.base, "tok", sort) }
        coroutineScope { loadNextPageIfNeeded(this, loading, key, items, total, sections, big.base, "tok", sort) }
        assertEquals(60, items.value.size)
        assertEquals(false, loading.value)
        // Only two /all requests were made: Start=0 and Start=50.
        assertEquals("one more page, then none", listOf(0, 50), log.lines.filter { "/all?" in it }.map { it.substringAfter("Start=").substringBefore('&').toInt() })
    }

    @Test
    fun metadataBecomesEpisodesShowsAndMoviesWithRemainingMinutes() {
        // The cw flag gives episodes a "cw_" id instead of "px_".
        fun parse(json: String, cw: Boolean = false) = MediaRepository.parsePlexMetadataObject(JSONObject(json), "http://s", "t", "Filme", cw)
        val ep = parse("""{"ratingKey":"2012","type":"episode","title":"Nebelhorn","grandparentTitle":"Küstenwache Nord","grandparentRatingKey":"2001",
            "parentIndex":1,"index":2,"thumb":"/e.png","grandparentThumb":"/s.png","duration":2700000,"viewOffset":900000,"Media":[{"Part":[{"key":"/p.ts"}]}]}""", true)!!
        // A relative thumb or part key gets the server prefix and the token. The show's
        // grandparentThumb is the poster, not the episode thumb.
        assertEquals(listOf("cw_2012", "Küstenwache Nord", "S01E02 • Nebelhorn", "http://s/s.png?X-Plex-Token=t", "http://s/p.ts?X-Plex-Token=t", "2001"),
            listOf(ep.id, ep.title, ep.episodeInfo, ep.posterUrl, ep.streamUrl, ep.showRatingKey))
        // 2,700,000 ms is 45 min and 900,000 ms is 15 min watched, so 30 minutes are left.
        assertEquals(listOf(true, 30, 900_000L, "45 Min."), listOf(ep.isSeries, ep.resumeMinutesLeft, ep.resumeOffsetMs, ep.duration))
        val show = parse("""{"ratingKey":"2001","type":"show","title":"Küstenwache Nord","thumb":"http://art/s.png"}""")!!
        // A show's stream URL is "SHOW:" plus its key, and an absolute thumb stays as it is.
        assertEquals(listOf("px_2001", "SHOW:2001", "2001", "http://art/s.png", "8.0", true), listOf(show.id, show.streamUrl, show.showRatingKey, show.posterUrl, show.rating, show.isSeries))
        val movie = parse("""{"ratingKey":"1","type":"movie","title":"M","duration":600000,"viewOffset":700000,"Media":[{"Part":[{"key":"/m.ts"}]}]}""")!!
        // The 700,000 ms offset is past the 600,000 ms duration, and the minutes left come out as
        // 0.
        assertEquals(listOf("M", "", 0, false), listOf(movie.title, movie.episodeInfo, movie.resumeMinutesLeft, movie.isSeries))
        assertEquals("an episode without season number has no label", "", parse("""{"ratingKey":"3","type":"episode","title":"x","Media":[{"Part":[{"key":"/x"}]}]}""")!!.episodeInfo)
        // Without a Media part, or without a ratingKey, parsing returns null.
        assertNull("no part", parse("""{"ratingKey":"4","type":"movie"}"""))
        assertNull("no key", parse("""{"type":"show"}"""))
    }

    @Test
    fun serverDiscoveryTriesRemoteThenLocalThenRelayElseTakesTheFirst() = runBlocking {
        val data = tmp.newFolder()
        hosts(data)
        fun listing(vararg connections: String) = File(data, "plex-connections.tsv").writeText("uri\tlocal\trelay\n" + connections.joinToString("") { "$it\n" })
        val dead = "http://127.0.0.1:1"
        // Port 1 refuses connections. The order tried is remote, then local, then relay, so the
        // dead remote fails and the local one answers first.
        listing("${plex.base}/\tfalse\ttrue", "${plex.base}\ttrue\tfalse", "$dead\tfalse\tfalse")
        assertEquals("the remote one is dead, the local one answers before the relay", plex.base, discoverPlexServerUrl(plex.token, "c"))
        listing("http://127.0.0.1:2\ttrue\tfalse", "$dead\tfalse\tfalse")
        // When nothing answers, the dead remote is returned. It is listed second, so "first" means
        // first in that order.
        assertEquals("none answers: the first candidate", dead, discoverPlexServerUrl(plex.token, "c"))
    }

    @Test
    fun pinPollingGivesUpAfterSixtyChecksAndAWrongTokenGetsNothing() = runTest {
        hosts()
        val status = mutableStateOf(""); val code = mutableStateOf<String?>(null)
        // Both callbacks throw, so passing shows that an unlinked PIN never reports a token or a
        // server.
        pollPlexPin("c", { error("no token") }, { error("no server") }, status, code)
        assertEquals(60, log.lines.count { it.startsWith("GET plex.tv/api/v2/pins/") })
        // After giving up, the 4-character code and the instructions are still shown.
        assertTrue("the code stays", code.value!!.length == 4)
        assertEquals("Gehe am Handy auf plex.tv/link und gib diesen Code ein:", status.value)

        // With a wrong token every call yields null, empty or a total of 0, and none throws.
        assertNull(discoverPlexServerUrl("falsch", "c"))
        assertTrue(fetchPlexSections(plex.base, "falsch").isEmpty())
        assertEquals(0, fetchPlexSectionPage(plex.base, "falsch", PlexSectionInfo("1", "Filme", "movie"), "addedAt:desc", 0, 50).second)
        assertTrue(fetchPlexContinueWatching(plex.base, "falsch").isEmpty())
        assertTrue(MediaRepository.searchPlexServerDirectly(plex.base, "falsch", "Sturm").isEmpty())
    }
}
