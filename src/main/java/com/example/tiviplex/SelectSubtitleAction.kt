/*
 * Selects the option's subtitle by id on the player, then increments tick so state readers
 * recompose.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState

internal class SelectSubtitleAction(private val player: TiviPlayer, private val option: TrackOption, private val tick: MutableIntState) : () -> Unit {
    override fun invoke() {
        player.selectSubtitle(option.id)
        tick.intValue = tick.intValue + 1
    }
}
