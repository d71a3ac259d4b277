package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeasonClickHandler(
    private val seasonNumber: Int,
    private val selectedSeason: MutableIntState,
    private val plexSeasons: MutableState<Map<Int, List<SeriesEpisode>>>,
    private val focusedEpisode: MutableState<SeriesEpisode?>,
) : () -> Unit {
    /**
     * Unlike the select handler, this has no guard: every click resets focus to the season's
     * first episode.
     */
    override fun invoke() {
        selectedSeason.intValue = seasonNumber
        focusedEpisode.value = plexSeasons.value[seasonNumber]?.firstOrNull()
    }
}
