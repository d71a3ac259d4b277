/*
 * Binds one channel to a click callback; each run passes that same channel to onChannelClick.
 */
package com.example.tiviplex

internal class ChannelClickAction(
    private val onChannelClick: (TvChannel) -> Unit,
    private val channel: TvChannel
) : Function0<Unit> {
    override fun invoke() {
        onChannelClick(channel)
    }
}
