/*
 * Searches three sources at once while the user types. Live channels and IPTV movies and series
 * are filtered in memory by a case-insensitive substring of the trimmed query. Plex titles are
 * fetched from the server in a coroutine keyed on that query. Every list is capped at SEARCH_LIMIT
 * and stays empty below two characters. Two remembered selection states choose the view: a picked
 * VOD or Plex title replaces the search layout with its detail screen, and that screen clears its
 * state to come back.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Results per list of the search. */
private const val SEARCH_LIMIT = 60

/** Header and results of one search column. */
@Composable
private fun UniversalSearchColumn(title: String, count: Int, modifier: Modifier, rows: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // The header shows the count passed in by the caller, which is the size of the list that the
    // rows lambda renders.
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$title ($count)", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Each caller passes its own items block as the list content, so all three columns share
        // one layout.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), content = rows)
    }
}

/**
 * The search tab: one text field, results in three lists (live channels, IPTV movies and series,
 * Plex via searchPlexServerDirectly). A channel is tuned with onPlayChannel; a movie or series
 * opens its details here, until Back or "Zurück".
 */
@Composable
fun UniversalSearchScreen(
    liveChannels: MutableState<List<TvChannel>>,
    vodMovies: MutableState<List<VodItem>>,
    vodSeries: MutableState<List<VodItem>>,
    storage: AppStorage,
    playlistAccounts: MutableState<List<PlaylistAccount>>,
    activePlaylistId: MutableState<String>,
    onPlayChannel: (TvChannel) -> Unit,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
    onOpenSidebar: () -> Unit,
) {
    // Holds the raw text of the field; matching uses the trimmed copy q, so "  a " counts as one
    // character and yields no results.
    var query by remember { mutableStateOf("") }
    var plexResults by remember { mutableStateOf<List<CloudMovie>>(emptyList()) }
    var plexSearching by remember { mutableStateOf(false) }
    val selectedVodForDetail = remember { mutableStateOf<VodItem?>(null) }
    val selectedCloudForDetail = remember { mutableStateOf<CloudMovie?>(null) }
    val fieldFocus = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val q = query.trim()
    // Recomputed only when q or the channel list changes; take(SEARCH_LIMIT) keeps the first 60
    // matches in list order, after filtering.
    val channelResults = remember(q, liveChannels.value) {
        if (q.length < 2) emptyList() else liveChannels.value.filter { it.name.contains(q, ignoreCase = true) }.take(SEARCH_LIMIT)
    }
    // Movies come before series in the joined list, so when there are more than 60 matches, series
    // can be cut off first.
    val vodResults = remember(q, vodMovies.value, vodSeries.value) {
        // Movies, series and Plex are premium: after the trial the search offers none of them.
        if (q.length < 2 || !LicenseManager.isPremium) emptyList() else (vodMovies.value + vodSeries.value).filter { it.title.contains(q, ignoreCase = true) }.take(SEARCH_LIMIT)
    }
    // The Plex server is asked once typing pauses for half a second.
    LaunchedEffect(q) {
        // The server settings are read again on each query change, so a newly stored URL or token
        // is used on the next keystroke.
        val serverUrl = storage.getMediaServerUrl()
        val token = storage.getMediaServerToken()
        // Any unmet condition clears old Plex results at once, so no stale list stays on screen.
        if (q.length < 2 || serverUrl.isBlank() || token.isBlank() || !LicenseManager.isPremium) {
            plexResults = emptyList()
            return@LaunchedEffect
        }
        // LaunchedEffect cancels the running coroutine when q changes, so a key pressed within
        // these 500 ms drops the pending request.
        delay(500)
        plexSearching = true
        // The fetched list is capped the same way as the local ones.
        plexResults = MediaRepository.searchPlexServerDirectly(serverUrl, token, q).take(SEARCH_LIMIT)
        plexSearching = false
    }

    // If both states are set, the VOD detail wins, because it is checked first.
    val vod = selectedVodForDetail.value
    val cloud = selectedCloudForDetail.value
    // The key handler wraps the detail screens as well as the search layout.
    Box(modifier = Modifier.fillMaxSize().onKeyEvent(LeftMovesFocusOrSidebar(fm, onOpenSidebar))) {
        if (vod != null) {
            // The detail screen receives the selection state and sets it to null on Back, which
            // brings this search layout back.
            VodDetailScreen(vod, storage, activeM3uUrl(playlistAccounts.value, activePlaylistId.value, storage), selectedVodForDetail, onPlayStream, trailer)
        } else if (cloud != null) {
            val serverUrl = storage.getMediaServerUrl()
            val token = storage.getMediaServerToken()
            // Series open CloudDetailScreen; everything else opens PlexMovieDetailScreen.
            if (cloud.isSeries) CloudDetailScreen(cloud, storage, serverUrl, token, selectedCloudForDetail, onPlayStream, trailer)
            else PlexMovieDetailScreen(cloud, storage, serverUrl, token, selectedCloudForDetail, onPlayStream, trailer)
        } else {
            // This effect enters composition each time the search layout is shown, including on
            // return from a detail screen, so the field gets focus again; runCatching ignores a
            // requester that is not attached yet.
            LaunchedEffect(Unit) { runCatching { fieldFocus.requestFocus() } }
            Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(modifier = Modifier.focusRequester(fieldFocus)) {
                    DialogField("Suche nach Sendern, Filmen, Serien und Plex-Titeln", query) { query = it }
                }
                if (q.length < 2) {
                    Text("Mindestens 2 Zeichen eingeben.", color = Color(0xFF8FA3BF), fontSize = 13.sp)
                }
                // weight(1f) gives the row all the height left under the field and hint, and the
                // three columns split the width evenly.
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    UniversalSearchColumn("Live TV", channelResults.size, Modifier.weight(1f)) {
                        // Items are keyed by channel id, so ids must be unique within the results.
                        items(channelResults.size, UniversalSearchChannelKey({ it.id }, channelResults), UniversalSearchChannelContentType(NoItemType, channelResults)) { i ->
                            UniversalSearchChannelItem(channelResults, onPlayChannel)(this, i)
                        }
                    }
                    UniversalSearchColumn("IPTV Filme & Serien", vodResults.size, Modifier.weight(1f)) {
                        val onSelectVod: (VodItem) -> Unit = { selectedVodForDetail.value = it }
                        items(vodResults.size, UniversalSearchVodKey({ it.id }, vodResults), UniversalSearchVodContentType(UniversalSearchVodNullType, vodResults)) { i ->
                            UniversalSearchVodItem(vodResults, onSelectVod)(this, i)
                        }
                    }
                    // During a request the title says so, while the count and rows still show the
                    // previous results until the new list arrives.
                    UniversalSearchColumn(if (plexSearching) "Plex (suche...)" else "Plex", plexResults.size, Modifier.weight(1f)) {
                        val onSelectCloud: (CloudMovie) -> Unit = { selectedCloudForDetail.value = it }
                        // No key is given, so Plex rows are identified by position.
                        items(plexResults.size, contentType = UniversalSearchCloudContentType(UniversalSearchCloudNullType, plexResults)) { i ->
                            UniversalSearchCloudItem(plexResults, onSelectCloud)(this, i)
                        }
                    }
                }
            }
        }
    }
}
