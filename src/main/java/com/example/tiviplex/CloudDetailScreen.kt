/*
 * Draws the detail screens for a server movie and a server show, both built on one shared header
 * that puts the poster beside a text column and then calls the caller's content inside that
 * column. The movie screen works out one start position and uses it for both the play label and
 * the play callback. The show screen loads its seasons once per movie id, picks the lowest season
 * number, and shows season tabs and that season's episodes as two lazy rows. Both screens clear
 * selectedCloudForDetail on Back, and both reuse one composable for the trailer and back cards.
 */
package com.example.tiviplex

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Poster, title and the "year • ★ rating • duration" line of a Plex title. */
@Composable
private fun CloudDetailHeader(movie: CloudMovie, serverUrl: String, token: String, content: @Composable () -> Unit) {
    // The poster keeps a fixed 200 by 300 dp box, while weight(1f) gives the text column all
    // remaining width.
    Row(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The image is requested at 300 by 450 pixels, the same 2:3 ratio as the 200 by 300 dp
        // frame, and Crop fills the clipped rounded box.
        PlexImage(
            movie.posterUrl, serverUrl, token, 300, 450, ContentScale.Crop,
            modifier = Modifier.width(200.dp).height(300.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF151E30)),
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(movie.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining, so no stray separators appear: year 2019, a
            // blank rating and duration 2h give "2019  •  2h", and a blank rating never gets the
            // star prefix.
            Text(
                listOf(movie.year, if (movie.rating.isBlank()) "" else "★ ${movie.rating}", movie.duration).filter { it.isNotBlank() }.joinToString("  •  "),
                color = Amber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            if (movie.genres.isNotBlank()) Text(movie.genres, color = Color(0xFF8FA3BF), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The caller's content goes under the genres line in the same column, so it shares the
            // 8 dp spacing.
            content()
        }
    }
}

/** "Deutscher Trailer" and "Zurück" of a Plex title (the compact pair). */
@Composable
private fun CloudDetailTrailerAndBack(
    movie: CloudMovie,
    selectedCloudForDetail: MutableState<CloudMovie?>,
    trailer: TrailerPlayerStates,
) {
    val context = LocalContext.current
    // This scope belongs to the composable, so a launched trailer call is cancelled when the cards
    // leave composition.
    val scope = rememberCoroutineScope()
    GlassFocusCard(
        onClick = {
            scope.launch {
                // The call runs inside scope.launch, so the click handler returns at once; title
                // and year identify the title, and every player and modal state comes from the
                // trailer bundle.
                playGermanTrailerForCloud(
                    movie.title, movie.year, context, trailer.loadingModalTitle, trailer.loadingModalDoneText,
                    selectedCloudForDetail, trailer.activeVodTitle, trailer.activeVodProgressId, trailer.activeVodSeekMs,
                    trailer.activeStreamUrl, trailer.playTriggerCounter, trailer.isFullscreen, trailer.showFullscreenHud,
                )
            }
        },
    ) { MainActivityContent.compactTrailerLabel(this, it) }
    // Clearing the selection closes the detail view, the same as the Back handlers on both
    // screens.
    GlassFocusCard(onClick = { selectedCloudForDetail.value = null }) {
        MainActivityContent.compactBackLabel(this, it)
    }
}

/**
 * Details of a Plex movie: summary and the play button, which resumes at the saved position or at
 * Plex's own viewOffset. Back closes it.
 */
@Composable
fun PlexMovieDetailScreen(
    movie: CloudMovie,
    storage: AppStorage,
    serverUrl: String,
    token: String,
    selectedCloudForDetail: MutableState<CloudMovie?>,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
) {
    val playFocus = remember { FocusRequester() }
    BackHandler { selectedCloudForDetail.value = null }
    // Focus moves to the play card each time a new movie id is shown; runCatching keeps a failed
    // request, such as one made before the card is attached, from throwing.
    LaunchedEffect(movie.id) { runCatching { playFocus.requestFocus() } }
    // Saved progress wins whenever it exists, even at 0: a stored position of 0 with a
    // resumeOffsetMs of 5000 starts at 0, and only a missing entry falls back to the server
    // offset.
    val startMs = storage.getVodProgress(movie.id)?.positionMs ?: movie.resumeOffsetMs
    CloudDetailHeader(movie, serverUrl, token) {
        if (movie.summary.isNotBlank()) Text(movie.summary, color = Color(0xFFDDE6F3), fontSize = 14.sp, maxLines = 8, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            // The lambda takes the movie passed as it and plays its title, stream URL and id from
            // the startMs read in this composition.
            GlassFocusCard(
                onClick = MovieClickAction(movie) { onPlayStream(it.title, it.streamUrl, it.id, startMs) },
                modifier = Modifier.focusRequester(playFocus),
                accent = Amber,
            ) {
                // A positive start shows the resume label with the formatted position; 0 shows the
                // plain play label.
                Text(
                    if (startMs > 0L) "▶ Fortsetzen ab ${formatResume(startMs)}" else "▶ Abspielen",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            CloudDetailTrailerAndBack(movie, selectedCloudForDetail, trailer)
        }
    }
}

/**
 * A Plex show: seasons (fetchPlexSeriesEpisodes) as tabs, the season's episodes with watched marks
 * and progress; an episode plays from plexEpisodeResumeMs. Back closes it.
 */
@Composable
fun CloudDetailScreen(
    movie: CloudMovie,
    storage: AppStorage,
    serverUrl: String,
    token: String,
    selectedCloudForDetail: MutableState<CloudMovie?>,
    onPlayStream: (String, String, String, Long) -> Unit,
    trailer: TrailerPlayerStates,
) {
    // Every piece of per-show state is keyed on movie.id, so opening another show resets the
    // seasons, selected season, focused episode and loading flag instead of carrying them over.
    val plexSeasons = remember(movie.id) { mutableStateOf<Map<Int, List<SeriesEpisode>>>(emptyMap()) }
    val selectedSeason = remember(movie.id) { mutableIntStateOf(0) }
    val focusedEpisode = remember(movie.id) { mutableStateOf<SeriesEpisode?>(null) }
    val isLoading = remember(movie.id) { mutableStateOf(true) }
    val firstFocus = remember { FocusRequester() }
    BackHandler { selectedCloudForDetail.value = null }
    // The effect restarts when movie.id changes, and the earlier fetch is cancelled with it.
    LaunchedEffect(movie.id) {
        // toSortedMap orders seasons by number, so keys 2, 0, 1 become 0, 1, 2 and season 0 is
        // selected first.
        val seasons = fetchPlexSeriesEpisodes(serverUrl, token, movie.showRatingKey).toSortedMap()
        plexSeasons.value = seasons
        // An empty result falls back to season 0, which has no entry, so the focused episode stays
        // null.
        val first = seasons.keys.firstOrNull() ?: 0
        selectedSeason.intValue = first
        focusedEpisode.value = seasons[first]?.firstOrNull()
        // Loading ends only after the map is filled, so the status text switches from the loading
        // message to the not-found message only for a result that is really empty.
        isLoading.value = false
        // The first episode card exists only after its lazy row is laid out, so focus is retried
        // until it succeeds; with no seasons no card holds firstFocus, and the retry would never
        // end.
        if (seasons.isNotEmpty()) firstFocus.requestFocusOnceComposed()
    }
    CloudDetailHeader(movie, serverUrl, token) {
        val ep = focusedEpisode.value
        // A missing or blank episode plot falls back to the show summary.
        Text(
            ep?.plot?.ifBlank { null } ?: movie.summary,
            color = Color(0xFFDDE6F3), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CloudDetailTrailerAndBack(movie, selectedCloudForDetail, trailer)
        }
        val seasonNums = plexSeasons.value.keys.toList()
        if (seasonNums.isEmpty()) {
            Text(if (isLoading.value) "Lade Episoden..." else "Keine Episoden gefunden.", color = Color.LightGray, fontSize = 14.sp)
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasonNums.size, key = CloudDetailItemKey({ it }, seasonNums), contentType = CloudDetailItemContentType(CloudDetailDefaultContentType, seasonNums)) { i ->
                    CloudDetailSeasonItemContent(seasonNums, selectedSeason, plexSeasons, focusedEpisode)(this, i)
                }
            }
            // A selected season with no entry in the map yields an empty list, not null.
            val episodes = plexSeasons.value[selectedSeason.intValue].orEmpty()
            LazyRow(modifier = Modifier.height(210.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(episodes.size, key = CloudDetailEpisodeKey({ it.id }, episodes), contentType = CloudDetailEpisodeContentType(CloudDetailEpisodeDefaultContentType, episodes)) { i ->
                    val row = this
                    // Only the first episode card carries firstFocus, which the loading effect
                    // waits on.
                    Box(if (i == 0) Modifier.focusRequester(firstFocus) else Modifier) {
                        CloudDetailEpisodeItemContent(episodes, onPlayStream, movie, storage, focusedEpisode, serverUrl, token)(row, i)
                    }
                }
            }
        }
    }
}
