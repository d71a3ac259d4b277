package com.example.tiviplex

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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

/** J10-J12: Plex sign-in, library and shows against the Plex and plex.tv stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlexTest {
    @get:Rule val tmp = TemporaryFolder()
    private val log = RequestLog()
    private val plex = PlexStandIn(File("stubs/data/plex"), 0, log)
    private val closing = mutableListOf<AutoCloseable>(plex)
    private val host = TabHost()
    private val storage = AppStorage(ApplicationProvider.getApplicationContext())

    @After fun stop() { host.close(); closing.forEach { it.close() } }

    private fun hosts() = HttpsHosts(File("stubs/data"), plex, log).also { closing += it }

    @Test
    fun pinSignInStoresTokenAndServerOnceLinkedThenShowsTheSections() {
        val hosts = hosts()
        val screen = host.show { PlexOnDemandHubScreen(storage, host.onPlay, host.trailer) {} }.second
        screen.key(KEYCODE_DPAD_CENTER)   // "Mit Plex-Code anmelden"
        screen.settleUntil { hosts.newestPinCode() != null }
        assertTrue(hosts.link(hosts.newestPinCode()!!))
        screen.settleUntil { storage.getMediaServerUrl().isNotEmpty() }
        assertEquals(plex.token, storage.getMediaServerToken())
        assertEquals(plex.base, storage.getMediaServerUrl())
        assertEquals(MediaServerType.PLEX, storage.getServerType())
        screen.settleUntil { log.lines.any { it.startsWith("GET 127.0.0.1:${plex.base.substringAfterLast(':')}/library/sections?") } }
    }

    @Test
    fun sectionsLoadTheirFirstPageThenTheNextUntilAllAreThere() = runBlocking {
        val dir = tmp.newFolder()
        File(dir, "token.txt").writeText("tok")
        File(dir, "sections.tsv").writeText("key\ttitle\ttype\n1\tFilme\tmovie\n3\tMusik\tartist\n")
        File(dir, "items.tsv").writeText("header\n" + (1..60).joinToString("") { "$it\t1\tmovie\tFilm $it\t2020\t\t7\t1000\t0\t0\t$it\t\t\t\tDrama\tg$it\t1\n" })
        val big = PlexStandIn(dir, 0, log).also { closing += it }
        val sections = mutableStateOf<List<PlexSectionInfo>>(fetchPlexSections(big.base, "tok"))
        assertEquals("music is left out", listOf("Filme"), sections.value.map { it.title })
        val key = mutableStateOf<String?>(null); val sort = mutableStateOf("recentlyAdded"); val genre = mutableStateOf<String?>("Drama")
        val loading = mutableStateOf(false); val items = mutableStateOf<List<CloudMovie>>(emptyList()); val total = mutableIntStateOf(0)
        coroutineScope {
            plexOnDemandHubScreenLoadSection(this, key, sort, genre, big.base, "tok", loading, items, total, sections, "1", plexOnDemandHubScreenLambda454(sort))
        }
        assertEquals(listOf(50, 60), listOf(items.value.size, total.intValue))
        assertEquals("Film 60", items.value.first().title)
        assertEquals("the filter is cleared, the genres land on the section", listOf(null, listOf("Drama")), listOf(genre.value, sections.value[0].genres))
        coroutineScope { loadNextPageIfNeeded(this, loading, key, items, total, sections, big.base, "tok", sort) }
        coroutineScope { loadNextPageIfNeeded(this, loading, key, items, total, sections, big.base, "tok", sort) }
        assertEquals(60, items.value.size)
        assertEquals(false, loading.value)
        assertEquals("one more page, then none", listOf(0, 50), log.lines.filter { "/all?" in it }.map { it.substringAfter("Start=").substringBefore('&').toInt() })
    }

    @Test
    fun showSeasonsAndEpisodesPlayFromPlexOffsetOrStoredProgress() {
        val show = runBlocking { fetchPlexSectionPage(plex.base, plex.token, PlexSectionInfo("2", "Serien", "show"), "addedAt:desc", 0, 50) }.first.single()
        val screen = host.show {
            CloudDetailScreen(show, storage, plex.base, plex.token, mutableStateOf(show), host.onPlay, host.trailer)
        }.second
        screen.settleUntil { log.lines.any { it.contains("/library/metadata/2001/allLeaves") } }
        screen.settle(3000)
        val part = { id: String -> "${plex.base}/library/parts/$id/file.ts?X-Plex-Token=${plex.token}" }
        fun press(vararg codes: Int) = codes.forEach { screen.key(it); screen.settle() }
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Küstenwache Nord • S1E2: Nebelhorn", part("2012"), "ep_2012", 900_000L), host.plays.last())
        storage.saveVodProgress("ep_2012", 1_200_000, 2_700_000)
        press(KEYCODE_DPAD_CENTER)
        assertEquals("stored progress wins", 1_200_000L, host.plays.last()[3])
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)   // up to "Zurück", down to "Staffel 2", its episode
        assertEquals(listOf("Küstenwache Nord • S2E1: Ebbe", part("2021"), "ep_2021", 0L), host.plays.last())
    }

    @Test
    fun metadataBecomesEpisodesShowsAndMoviesWithRemainingMinutes() {
        fun parse(json: String, cw: Boolean = false) = MediaRepository.parsePlexMetadataObject(JSONObject(json), "http://s", "t", "Filme", cw)
        val ep = parse("""{"ratingKey":"2012","type":"episode","title":"Nebelhorn","grandparentTitle":"Küstenwache Nord","grandparentRatingKey":"2001",
            "parentIndex":1,"index":2,"thumb":"/e.png","grandparentThumb":"/s.png","duration":2700000,"viewOffset":900000,"Media":[{"Part":[{"key":"/p.ts"}]}]}""", true)!!
        assertEquals(listOf("cw_2012", "Küstenwache Nord", "S01E02 • Nebelhorn", "http://s/s.png?X-Plex-Token=t", "http://s/p.ts?X-Plex-Token=t", "2001"),
            listOf(ep.id, ep.title, ep.episodeInfo, ep.posterUrl, ep.streamUrl, ep.showRatingKey))
        assertEquals(listOf(true, 30, 900_000L, "45 Min."), listOf(ep.isSeries, ep.resumeMinutesLeft, ep.resumeOffsetMs, ep.duration))
        val show = parse("""{"ratingKey":"2001","type":"show","title":"Küstenwache Nord","thumb":"http://art/s.png"}""")!!
        assertEquals(listOf("px_2001", "SHOW:2001", "2001", "http://art/s.png", "8.0", true), listOf(show.id, show.streamUrl, show.showRatingKey, show.posterUrl, show.rating, show.isSeries))
        val movie = parse("""{"ratingKey":"1","type":"movie","title":"M","duration":600000,"viewOffset":700000,"Media":[{"Part":[{"key":"/m.ts"}]}]}""")!!
        assertEquals(listOf("M", "", 0, false), listOf(movie.title, movie.episodeInfo, movie.resumeMinutesLeft, movie.isSeries))
        assertEquals("an episode without season number has no label", "", parse("""{"ratingKey":"3","type":"episode","title":"x","Media":[{"Part":[{"key":"/x"}]}]}""")!!.episodeInfo)
        assertNull("no part", parse("""{"ratingKey":"4","type":"movie"}"""))
        assertNull("no key", parse("""{"type":"show"}"""))
    }

    @Test
    fun serverDiscoveryTriesRemoteThenLocalThenRelayElseTakesTheFirst() = runBlocking {
        var listing = ""
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val plexTv = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { ex -> val b = listing.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        closing += AutoCloseable { plexTv.stop(0) }
        fun conn(uri: String, local: Boolean, relay: Boolean) = """{"uri":"$uri","local":$local,"relay":$relay}"""
        val dead = "http://127.0.0.1:1"
        listing = """[{"provides":"player","connections":[${conn(plex.base + "/", false, false)}]},
            {"provides":"server","connections":[${conn(plex.base + "/", false, true)},${conn(plex.base, true, false)},${conn(dead, false, false)}]}]"""
        assertEquals("the remote one is dead, the local one answers before the relay", plex.base, discoverPlexServerUrl(plex.token, "c"))
        listing = """[{"provides":"server","connections":[${conn("http://127.0.0.1:2", true, false)},${conn(dead, false, false)}]}]"""
        assertEquals("none answers: the first candidate", dead, discoverPlexServerUrl(plex.token, "c"))
    }

    @Test
    fun pinPollingGivesUpAfterSixtyChecksAndAWrongTokenGetsNothing() = runTest {
        hosts()
        val status = mutableStateOf(""); val code = mutableStateOf<String?>(null)
        pollPlexPin("c", { error("no token") }, { error("no server") }, status, code)
        assertEquals(60, log.lines.count { it.startsWith("GET plex.tv/api/v2/pins/") })
        assertTrue("the code stays", code.value!!.length == 4)
        assertEquals("Gehe am Handy auf plex.tv/link und gib diesen Code ein:", status.value)

        assertNull(discoverPlexServerUrl("falsch", "c"))
        assertTrue(fetchPlexSections(plex.base, "falsch").isEmpty())
        assertEquals(0, fetchPlexSectionPage(plex.base, "falsch", PlexSectionInfo("1", "Filme", "movie"), "addedAt:desc", 0, 50).second)
        assertTrue(fetchPlexContinueWatching(plex.base, "falsch").isEmpty())
        assertTrue(MediaRepository.searchPlexServerDirectly(plex.base, "falsch", "Sturm").isEmpty())
    }
}
