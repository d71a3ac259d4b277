package com.example.tiviplex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Labels of the aspect modes 0 = passend, 1 = Bildschirm, 2 = Großaufnahme. */
internal val aspectModeLabels = listOf("Passend", "Bildschirm", "Großaufnahme")

/**
 * Track menu of the running stream at the right edge of the player: audio tracks, subtitles (with
 * "Aus") and the aspect mode. Choosing a track selects it at once; focusing an aspect row applies
 * it through [onAspect]. Back closes it (the player box's BackHandler).
 */
@Composable
internal fun BoxScope.TrackMenuPanel(
    player: TiviPlayer,
    aspectMode: Int,
    onAspect: (Int) -> Unit,
) {
    val tick = remember { mutableIntStateOf(0) }
    val refresh = remember { mutableIntStateOf(0) }
    // The engine applies a selection a moment later, so the lists are read once more after it.
    LaunchedEffect(tick.intValue) {
        delay(300L)
        refresh.intValue++
    }
    val audio = remember(player, tick.intValue, refresh.intValue) { player.audioTracks() }
    val subtitles = remember(player, tick.intValue, refresh.intValue) { player.subtitleTracks() }
    val firstFocus = remember { FocusRequester() }
    val aspectFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val audioRow = AudioTrackItemContent(audio, audio, firstFocus, player, tick)
    val subtitleRow = SubtitleTrackItemContent(subtitles, player, tick)
    val aspectRow = AspectMenuItemContent(aspectModeLabels, aspectMode, onAspect)
    Column(
        Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(440.dp)
            .background(Color(0xF00E1628))
            .padding(20.dp)
    ) {
        Text("Ton / Bild", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
            item(content = MainActivityContent.audioTrackHeader)
            if (audio.isEmpty()) {
                item(content = MainActivityContent.noSelectionText)
            } else {
                items(audio.size, TrackMenuItemKey({ _, t -> (t as TrackOption).id }, audio), AudioTrackContentType(audio)) { audioRow(this, it) }
            }
            item(content = MainActivityContent.subtitleHeader)
            if (subtitles.isEmpty()) {
                item(content = MainActivityContent.noSubtitlesText)
            } else {
                item {
                    val off = TrackOption("", "Aus", subtitles.none { it.selected })
                    FastFocusRow(
                        off.selected,
                        EmptyTrackAction,
                        { player.selectSubtitle(null); tick.intValue = tick.intValue + 1 },
                        Modifier.fillMaxWidth().height(44.dp)
                    ) { SubtitleOptionRowContent(off)(this) }
                }
                items(subtitles.size, contentType = SubtitleTrackContentType(subtitles)) { subtitleRow(this, it) }
            }
            item {
                Spacer(Modifier.height(6.dp))
                Text("Bildformat", color = Color.LightGray, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            items(aspectModeLabels.size, contentType = AspectMenuContentType(aspectModeLabels)) {
                Box(if (it == aspectMode) Modifier.focusRequester(aspectFocus) else Modifier) { aspectRow(this@items, it) }
            }
        }
    }
    LaunchedEffect(Unit) {
        // The rows exist once the list is laid out (as in the quick channel drawer).
        listState.scrollToItem(0)
        withFrameNanos { }
        // Without audio rows the row of the current aspect mode takes the focus.
        runCatching { firstFocus.requestFocus() }.onFailure { runCatching { aspectFocus.requestFocus() } }
    }
}
