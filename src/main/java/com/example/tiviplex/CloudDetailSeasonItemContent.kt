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
 * Content for one season row; p2 indexes items, which holds season numbers, and must be in range.
 */
private class CloudDetailSeasonItemContent(
    private val items: List<Int>,
    private val selectedSeason: MutableIntState,
    private val plexSeasons: MutableState<List<String>>,
    private val focusedEpisode: MutableState<SeriesEpisode?>
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        val sNum = items[p2]
        // The row shows as selected only while its season number equals the stored selection.
        val isSel = selectedSeason.intValue == sNum
        FastFocusRow(isSelected = isSel, onFocus = CloudDetailSeasonSelect(
            sNum,
            selectedSeason,
            plexSeasons,
            focusedEpisode
        ), onClick = CloudDetailSeasonFocus(
            sNum,
            selectedSeason,
            plexSeasons,
            focusedEpisode
        ), modifier = Modifier.height(36.dp), focusedBorderColor = Color(0xFFFFB300), content = {
            CloudDetailSeasonContent(sNum, selectedSeason)
        })
    }
}
