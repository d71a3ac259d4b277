/*
 * Wraps one programme's catch-up as a no-argument action that does nothing unless canCatchup was
 * set when built, and reads the channel only when run.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class PlayCatchupAction(
    private val canCatchup: Boolean,
    private val onPlayCatchup: (TvChannel, EpgProgram) -> Unit,
    private val prog: EpgProgram,
    private val debouncedChannel: MutableState<TvChannel>
) : Function0<Unit> {
    override fun invoke() {
        if (canCatchup) onPlayCatchup(debouncedChannel.value, prog)
    }
}
