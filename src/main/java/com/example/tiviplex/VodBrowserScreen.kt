/*
 * Builds the IPTV movie and series tabs: a browser of groups and posters, and a detail screen that
 * takes its place. VodTabScreen holds the selected title in a remembered state. VodBrowserScreen
 * fills that state when a poster is picked, and VodDetailScreen clears it on Back or with its back
 * button. VodDetailScreen loads the details on the IO dispatcher, then shows play and trailer
 * actions and, for series, a season selector over an episode list. TrailerPlayerStates bundles the
 * root states that the trailer action needs, so they travel as one argument, and activeM3uUrl
 * picks the playlist link used for detail lookups.
 */
package com.example.tiviplex

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The root's player states that the German trailer functions set when a trailer plays in the app,
 * and the loading modal they show while the trailer is looked up.
 */
class TrailerPlayerStates(
    val loadingModalTitle: MutableState<String>,
    val loadingModalDoneText: MutableState<String?>,
    val activeVodTitle: MutableState<String?>,
    val activeVodProgressId: MutableState<String?>,
    val activeVodSeekMs: MutableLongState,
    val activeStreamUrl: MutableState<String>,
    val playTriggerCounter: MutableIntState,
    val isFullscreen: MutableState<Boolean>,
    val showFullscreenHud: MutableState<Boolean>,
)

/** M3U link of the active provider; the stored link when no account has the active id. */
internal fun activeM3uUrl(playlistAccounts: List<PlaylistAccount>, activePlaylistId: String, storage: AppStorage): String =
    playlistAccounts.find { it.id == activePlaylistId }?.m3uUrl ?: storage.getM3uUrl()

/**
 * Tab of the IPTV movies (isSeries false) or series (isSeries true): the browser, and the details
 * of the picked title in its place until Back or "Zurück".
 */
@Composable
fun VodTabScreen(
    items: MutableState<List<VodItem>>,
    isSeries: Boolean,
    storage: AppStorage,
    playlistAccounts: MutableState<List<PlaylistAccount>>,
    activePlaylistId: MutableState<String>,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
    onOpenSidebar: () -> Unit,
) {
    // A state that is local to this tab: a non-null value shows the detail screen, and null shows
    // the browser.
    val selectedVodForDetail = remember { mutableStateOf<VodItem?>(null) }
    val selected = selectedVodForDetail.value
    val fm = LocalFocusManager.current
    // The left-key handler wraps both views, so it stays active while the details are shown.
    Box(modifier = Modifier.fillMaxSize().onKeyEvent(LeftMovesFocusOrSidebar(fm, onOpenSidebar))) {
        if (selected != null) {
            // The M3U link is resolved again on each composition, so switching the active account
            // changes the source of later detail fetches.
            VodDetailScreen(selected, storage, activeM3uUrl(playlistAccounts.value, activePlaylistId.value, storage), selectedVodForDetail, onPlayStream, trailer)
        } else {
            // The empty text depends on the tab type; the trailing lambda stores the picked poster
            // and so opens its details.
            VodBrowserScreen(
                items.value, storage,
                if (isSeries) "Keine Serien geladen. Füge in den Einstellungen einen Anbieter hinzu." else "Keine Filme geladen. Füge in den Einstellungen einen Anbieter hinzu.",
            ) { selectedVodForDetail.value = it }
        }
    }
}

/**
 * Groups on the left (focus selects one), the group's posters on the right, newest first, with
 * rating badge and resume bar. OK on a poster calls onSelectItem.
 */
@Composable
fun VodBrowserScreen(items: List<VodItem>, storage: AppStorage, emptyText: String, onSelectItem: (VodItem) -> Unit) {
    // Each group appears once, in the order of first appearance in items; an empty items list
    // gives no groups.
    val groups = remember(items) { items.map { it.group }.distinct() }
    // Null means the user has not focused a group yet.
    val selectedGroupState = remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val accentColor = getAppAccent()
    val context: Context = LocalContext.current
    // The early return skips the list, the grid and the focus request, and shows only the empty
    // text.
    if (groups.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(emptyText, color = Color.LightGray, fontSize = 16.sp)
        }
        return
    }
    // Falls back to the first group when nothing is selected, or when a reload removed the
    // selected group; for example, groups [Action, Drama] with "Horror" stored show Action.
    val group = selectedGroupState.value?.takeIf { it in groups } ?: groups.first()
    // Filtered to the current group and sorted with VodItemAddedDescending; recomputed only when
    // items or the group change.
    val groupItems = remember(items, group) { items.filter { it.group == group }.sortedWith(VodItemAddedDescending()) }
    // Keyed on groups, so a reload that changes the group list requests focus again.
    LaunchedEffect(groups) { focusRequester.requestFocusOnceComposed() }
    Row(modifier = Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LazyColumn(modifier = Modifier.width(240.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The groups are distinct, so each group name gives a unique key.
            items(groups.size, key = VodBrowserItemKey({ it!! }, groups), contentType = VodBrowserItemContentType(VodBrowserNullType, groups)) { index ->
                VodBrowserGroupItem(groups, groups, focusRequester, accentColor, selectedGroupState)(this, index)
            }
        }
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The header repeats the active group name with its poster count.
            Text("$group (${groupItems.size})", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
            // The grid always uses five columns, so poster width follows the space left beside the
            // 240 dp group list.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Posters are keyed by VodItem id, and each takes exactly one cell.
                items(groupItems.size, key = VodBrowserGridItemKey({ (it as VodItem).id }, groupItems), contentType = VodBrowserGridContentType(VodBrowserNullType, groupItems),
                    span = VodBrowserGridItemSpan({ _, _ -> GridItemSpan(1) }, groupItems)) { index ->
                    VodBrowserGridItem(groupItems, onSelectItem, accentColor, storage, context)(this, index)
                }
            }
        }
    }
}

/**
 * Details of an IPTV movie or series (fetchVodDetails): plot, rating, duration, genre, cast; a movie
 * plays from its saved position, a series lists its seasons and episodes. Back closes it.
 */
@Composable
fun VodDetailScreen(
    vod: VodItem,
    storage: AppStorage,
    m3uUrl: String,
    selectedVodForDetail: MutableState<VodItem?>,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states are keyed on vod.id, so opening another title starts with no details and season
    // 0 again.
    val details = remember(vod.id) { mutableStateOf<VodDetails?>(null) }
    val selectedSeason = remember(vod.id) { mutableIntStateOf(0) }
    val firstButton = remember { FocusRequester() }
    // Back clears the selection, and the parent then shows its browser or search layout again.
    BackHandler { selectedVodForDetail.value = null }
    LaunchedEffect(vod.id) {
        // The fetch runs on the IO dispatcher; after it, the lowest season number is chosen, for
        // example keys {3, 1, 2} give 1, and a title with no episodes gives 0.
        val d = withContext(Dispatchers.IO) { fetchVodDetails(m3uUrl, vod) }
        details.value = d
        selectedSeason.intValue = d.episodesBySeason.keys.minOrNull() ?: 0
    }
    // runCatching ignores the case where the focus target is not attached yet.
    LaunchedEffect(vod.id) { runCatching { firstButton.requestFocus() } }
    val d = details.value
    // A finished movie starts again from the beginning.
    val progress = storage.getVodProgress(vod.id)
    val startMs = progress?.takeIf { !it.isWatched }?.positionMs ?: 0L

    Row(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        AsyncImage(
            model = vod.posterUrl, contentDescription = vod.title, contentScale = ContentScale.Crop,
            modifier = Modifier.width(220.dp).height(330.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF151E30)),
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(vod.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (d == null) {
                Text("Lade Details...", color = Color.LightGray, fontSize = 14.sp)
            } else {
                // Blank parts are dropped before joining, so missing fields leave no empty
                // separators.
                Text(
                    listOf(vod.year, "★ ${d.rating}", d.duration, d.genre).filter { it.isNotBlank() }.joinToString("  •  "),
                    color = Gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                // Series get 3 plot lines and movies 7, which leaves room under series for the
                // season row and episode list.
                Text(d.plot, color = Color(0xFFDDE6F3), fontSize = 14.sp, maxLines = if (vod.isSeries) 3 else 7, overflow = TextOverflow.Ellipsis)
                if (d.cast.isNotBlank()) Text("Besetzung: ${d.cast}", color = Color(0xFF8FA3BF), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(vertical = 6.dp)) {
                if (!vod.isSeries) {
                    // Plays the non-blank directPlayUrl from the details, and otherwise streamUrl;
                    // before the details load, d is null and streamUrl is used.
                    GlassFocusCard(
                        onClick = { onPlayStream(vod.title, d?.directPlayUrl?.ifBlank { null } ?: vod.streamUrl, vod.id, startMs) },
                        modifier = Modifier.focusRequester(firstButton),
                    ) {
                        Text(
                            if (startMs > 0L) "▶ Fortsetzen ab ${formatResume(startMs)}" else "▶ Abspielen",
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Series have no play button, so the trailer button takes the initial focus there;
                // only one button has firstButton in either case.
                GlassFocusCard(
                    onClick = {
                        scope.launch {
                            // Without loaded details, an empty trailer id is passed; the selection
                            // state is passed along with the root player states.
                            playGermanTrailerForVod(
                                vod.title, d?.youtubeTrailerId ?: "", context, trailer.loadingModalTitle, trailer.loadingModalDoneText,
                                selectedVodForDetail, trailer.activeVodTitle, trailer.activeVodProgressId, trailer.activeVodSeekMs,
                                trailer.activeStreamUrl, trailer.playTriggerCounter, trailer.isFullscreen, trailer.showFullscreenHud,
                            )
                        }
                    },
                    modifier = if (vod.isSeries) Modifier.focusRequester(firstButton) else Modifier,
                ) { MainActivityContent.trailerLabel(this, it) }
                // Clears the selection, the same as Back.
                GlassFocusCard(onClick = { selectedVodForDetail.value = null }) {
                    MainActivityContent.backLabel(this, it)
                }
            }
            // The season and episode UI appears only for series, and only after the details have
            // loaded.
            if (vod.isSeries && d != null) {
                val seasons = d.episodesBySeason.keys.sorted()
                if (seasons.isEmpty()) {
                    Text("Keine Episoden gefunden.", color = Color.LightGray, fontSize = 14.sp)
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(seasons.size, key = { seasons[it] }) { i ->
                            val sNum = seasons[i]
                            // Focusing a season selects it just as a click does, so moving along
                            // the row changes the episode list below.
                            FastFocusRow(
                                isSelected = selectedSeason.intValue == sNum,
                                onFocus = VodDetailSeasonSelect(sNum, selectedSeason),
                                onClick = VodDetailSeasonSelect(sNum, selectedSeason),
                                modifier = Modifier.height(36.dp),
                            ) { VodDetailSeasonLabel(sNum)(this, it) }
                        }
                    }
                    // A season number missing from the map, such as the fallback 0, gives an empty
                    // episode list.
                    val episodes = d.episodesBySeason[selectedSeason.intValue].orEmpty()
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Episodes are keyed by id, so ids must be unique within a season.
                        items(episodes.size, key = { episodes[it].id }) { i ->
                            VodDetailEpisodeItem(episodes, onPlayStream, vod, storage)(this, i)
                        }
                    }
                }
            }
        }
    }
}

/** One episode row of a series: thumb, "SxxExx • title", duration, plot and the saved progress. */
@Composable
internal fun BoxScope.VodDetailEpisodeContent(episode: SeriesEpisode, progress: WatchProgress?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = episode.thumbUrl.ifBlank { null }, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF151E30)),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Season and episode numbers are padded to two digits: season 1, episode 5 gives
            // "S01E05 • title"; numbers of 100 or more keep all their digits.
            Text(
                "S${episode.seasonNum.toString().padStart(2, '0')}E${episode.episodeNum.toString().padStart(2, '0')} • ${episode.title}",
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (episode.duration.isNotBlank()) Text(episode.duration, color = Gold, fontSize = 11.sp)
            if (episode.plot.isNotBlank()) Text(episode.plot, color = Color(0xFFB8C6DC), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The bar needs a positive duration, because durationMs is the divisor below.
            if (progress != null && progress.durationMs > 0L) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        if (progress.isWatched) "Gesehen" else formatResume(progress.positionMs),
                        color = Color(187, 134, 252), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                    LinearProgressIndicator(
                        progress = EpisodeProgressProvider((progress.positionMs.toFloat() / progress.durationMs).coerceIn(0f, 1f)),
                        modifier = Modifier.weight(1f).height(3.dp),
                        color = getAppAccent(), trackColor = Color(85, 68, 68),
                    )
                }
            } else {
                // Keeps a small gap in rows that show no progress.
                Spacer(modifier = Modifier.size(3.dp))
            }
        }
    }
}
