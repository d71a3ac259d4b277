/*
 * Renders one season tab in a lazy list. It reads the season number at the index and marks the tab
 * selected when that number equals the shared selectedSeason. It passes the season number,
 * together with the shared season, episode-map and focused-episode states, to both the focus
 * handler and the click handler.
 */
package com.example.tiviplex

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content for one season row; index points into items, which holds season numbers, and must be in range.
 */
internal class CloudDetailSeasonItemContent(
    private val items: List<Int>,
    private val selectedSeason: MutableIntState,
    private val plexSeasons: MutableState<Map<Int, List<SeriesEpisode>>>,
    private val focusedEpisode: MutableState<SeriesEpisode?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val sNum = items[index]
        // The highlight follows the value stored in selectedSeason, not focus itself, so it
        // changes only when a handler writes that state.
        val isSel = selectedSeason.intValue == sNum
        FastFocusRow(isSelected = isSel, onFocus = SeasonSelectHandler(
            sNum,
            selectedSeason,
            plexSeasons,
            focusedEpisode
        ), onClick = SeasonClickHandler(
            sNum,
            selectedSeason,
            plexSeasons,
            focusedEpisode
        ), modifier = Modifier.height(36.dp), accent = Amber, content = {
            SeasonTabLabel(sNum, selectedSeason).content(this)
        })
    }
}
