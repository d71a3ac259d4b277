/*
 * Click callback that hands its fixed channel to onSelectChannel when invoked.
 */
package com.example.tiviplex

internal class UniversalSearchChannelClick(
    private val onSelectChannel: (TvChannel) -> Unit,
    private val channel: TvChannel,
) : () -> Unit {
    override fun invoke() {
        onSelectChannel(channel)
    }
}
