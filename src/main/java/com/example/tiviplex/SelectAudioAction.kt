package com.example.tiviplex

import androidx.compose.runtime.MutableIntState

/** Väljer ljudspår och räknar upp [tick] så att menyn ritas om. */
internal class SelectAudioAction(
    private val player: TiviPlayer,
    private val option: TrackOption,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        player.selectAudio(option.id)
        // Bumped after selecting the track so readers of tick recompose and show the new choice.
        tick.intValue = tick.intValue + 1
    }
}
