/*
 * Switches the selected season and focuses that season's first episode, doing nothing when that
 * season is already selected.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SeasonSelectHandler(
    private val seasonNumber: Int,
    private val selectedSeason: MutableIntState,
    private val plexSeasons: MutableState<Map<Int, List<SeriesEpisode>>>,
    private val focusedEpisode: MutableState<SeriesEpisode?>,
) : () -> Unit {
    override fun invoke() {
        val current = selectedSeason.intValue
        // Selecting the current season again leaves focus alone; a missing or empty season sets
        // focus to null.
        if (current != seasonNumber) {
            selectedSeason.intValue = seasonNumber
            focusedEpisode.value = plexSeasons.value[seasonNumber]?.firstOrNull()
        }
    }
}
