/*
 * Builds a panel from tab-separated tables in a fresh temporary directory and serves it through
 * XtreamStandIn, then checks that a start with cached channels but no cached guide fetches the
 * guide from the stored gzip address. The test checks the programmes kept for each channel, the
 * saved guide cache against the one in state, and the alias file. The app and the panel are closed
 * after each test.
 */
package com.example.tiviplex

import androidx.test.core.app.ApplicationProvider
import com.example.tiviplex.host.AppRun
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.RequestLog
import stubs.XtreamStandIn

/**
 * A panel of its own for the Xtream stand-in: an M3U order unlike the panel's, an archive only the
 * API names, and a guide matched by id (News A), by name (News B) and by alias (Sport 1 HD), with a
 * duplicate, programmes outside the window and a channel nobody has.
 */
internal fun panelData(): File = Files.createTempDirectory("panel").toFile().also { dir ->
    fun tsv(name: String, vararg rows: String) = File(dir, name).writeText(rows.joinToString("\n") { it.replace('|', '\t') } + "\n")
    tsv("account.tsv", "key|value", "username|u", "password|p")
    tsv("live_categories.tsv", "category_id|category_name", "1|Nachrichten", "2|Sport")
    // The rows are in reverse num order (3, 2, 1), and only News A carries an epg_channel_id.
    tsv("live_streams.tsv", "stream_id|num|name|category_id|epg_channel_id|tv_archive|tv_archive_duration|fails",
        "201|3|Sport 1 HD|2||0|0|0", "102|2|News B|1||1|0|0", "101|1|News A|1|news.a|0|0|0")
    tsv("epg_channels.tsv", "id|display-name", "news.a|N A", "news-b|Nachrichten B", "s1.tv|Sport 1", "other.tv|Other")
    // Offsets are in minutes. Going by the News A assertion, Gestern (ending 1440 back) stays,
    // while Alt (ending 1570 back) and Fern (starting 3700 ahead) are dropped. Of the overlapping
    // Tatort and TATORT, both ending at +30, only TATORT remains.
    tsv("programmes.tsv", "channel|start_min|duration_min|title|desc",
        "news.a|-1600|30|Alt|", "news.a|-1470|30|Gestern|", "news.a|-60|90|Tatort|Krimi", "news.a|-55|85|TATORT|Krimi am Sonntag",
        "news.a|30|60|Tagesthemen|", "news.a|3700|60|Fern|", "news-b|-10|30|Presse|", "s1.tv|-5|60|Fußball|", "other.tv|-5|30|Fremd|")
}

/** J7: the XMLTV guide, loaded for the channels, deduplicated and cached. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class GuideTest {
    private val log = RequestLog()
    private val panel = XtreamStandIn(panelData(), 0, log)
    private val app = AppRun()

    @After fun stop() { app.close(); panel.close() }

    private val guideUrl get() = MediaRepository.deriveEpgFromM3uUrl(panel.m3uUrl)

    @Test
    fun staleGuideReloadsAtStartFromGzipMatchedByIdNameAndAlias() {
        val storage = AppStorage(ApplicationProvider.getApplicationContext())
        storage.setDisclaimerAccepted(true)
        storage.savePlaylists(listOf(PlaylistAccount("acc_1", "Panel", panel.m3uUrl, "")))
        val channels = runBlocking { MediaRepository.parseFullM3u(panel.m3uUrl) }.liveChannels
        storage.saveAllCaches(channels, emptyList(), emptyList())
        // The log check below shows that this stored address, not the derived /xmltv.php, is the
        // one fetched.
        storage.setEpgUrl(guideUrl.replace("/xmltv.php", "/epg.xml.gz"))

        val (activity, screen) = app.start()
        val state = activity.state
        // Polls up to 50 rounds of 200 ms until the loading modal reports a result.
        repeat(50) { if (state.loadingModalDoneText.value == null) screen.idle(200) }

        assertTrue(log.lines.any { it.contains("/epg.xml.gz?") })
        assertEquals("EPG für 3 Sender gespeichert!", state.loadingModalDoneText.value)
        // The destructuring expects num order 101, 102, 201, not the row order written to
        // live_streams.tsv.
        val (newsA, newsB, sport) = state.liveChannels.value
        assertEquals("by id", listOf("Gestern", "TATORT", "Tagesthemen"), epgProgramsFor(state.epgMap.value, newsA)?.map { it.title })
        assertEquals("by name", "Presse", epgProgramsFor(state.epgMap.value, newsB)?.single()?.title)
        assertEquals("by alias", "Fußball", epgProgramsFor(state.epgMap.value, sport)?.single()?.title)
        assertTrue(storage.isEpgCacheValid())
        assertEquals(state.epgMap.value, storage.loadEpgCache())
        // s1tv is the guide id s1.tv without its dot.
        assertTrue("aliases saved", File(activity.filesDir, "epg_alias.txt").readLines().contains("sport1\ts1tv"))
    }
}
