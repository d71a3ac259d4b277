/*
 * Writes its episode into the shared focused-episode state each time this no-argument callback is
 * invoked.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class EpisodeFocusHandler(
    private val episode: SeriesEpisode,
    private val focusedEpisode: MutableState<SeriesEpisode?>,
) : () -> Unit {
    override fun invoke() {
        focusedEpisode.value = episode
    }
}
