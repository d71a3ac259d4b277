/*
 * Renders one episode card in a lazy row. It looks up the episode by index and merges its locally
 * stored playback progress with the episode's own watched flag and percent. It then wraps the card
 * in a fixed-width focusable row. The row's focus handler gets the episode and the shared
 * focusedEpisode state. Its click handler gets onPlayStream, movie, the episode and storage.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CloudDetailEpisodeItemContent(
    private val items: List<SeriesEpisode>,
    private val onPlayStream: Function4<String, String, String, Long, Unit>,
    private val movie: CloudMovie,
    private val storage: AppStorage,
    private val focusedEpisode: MutableState<SeriesEpisode?>,
    private val serverUrl: String,
    private val token: String
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val ep = items[index]
        // Progress is stored under "ep_" plus the episode id; remember keyed on ep.id reads it
        // again only when this slot shows a different episode.
        val epProgress = remember(ep.id) { storage.getVodProgress("ep_" + ep.id) }
        // An episode counts as watched if either the episode itself or its stored progress says
        // so.
        val epWatched = ep.isWatched || (epProgress != null && epProgress.isWatched)
        // Stored progress wins only when its duration is positive, which avoids division by zero;
        // e.g. 30000 of 120000 ms gives 0.25, clamped to 0..1. Otherwise the episode's own
        // progressPercent is used.
        val epProgressVal = if (epProgress != null && epProgress.durationMs > 0) (epProgress.positionMs.toFloat() / epProgress.durationMs.toFloat()).coerceIn(
            0f,
            1f
        ) else ep.progressPercent
        // Selection compares ids, so a null focused episode leaves every card unselected.
        val isSelected = focusedEpisode.value?.id == ep.id
        FastFocusRow(isSelected = isSelected, onFocus = EpisodeFocusHandler(
            ep,
            focusedEpisode
        ), onClick = EpisodePlayHandler(
            onPlayStream,
            movie,
            ep,
            storage
        ), modifier = Modifier.width(245.dp).fillMaxHeight(), accent = Amber, content = {
            CloudDetailEpisodeContent(
                ep,
                serverUrl,
                token,
                epWatched,
                epProgressVal
            )
        })
    }
}
