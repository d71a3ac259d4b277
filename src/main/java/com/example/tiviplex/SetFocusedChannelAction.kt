/*
 * When run, writes the bound channel into the shared holder, replacing any channel focused before.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class SetFocusedChannelAction(
    private val focusedChannelHolder: MutableState<TvChannel?>,
    private val channel: TvChannel
) : Function0<Unit> {
    override fun invoke() {
        focusedChannelHolder.value = channel
    }
}
