package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Starts playback of the channel, remembers it as the last one and shows the fullscreen HUD.
internal class ChannelSelectAction(
    private val channel: TvChannel,
    private val storage: AppStorage,
    private val activeChannel: MutableState<TvChannel>,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
    private val showFullscreenHud: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activeChannel.value = channel
        // The channel ID is stored so the last channel is remembered.
        storage.setLastChannelId(channel.id)
        activeStreamUrl.value = channel.streamUrl
        // The counter changes on every selection, even when the stream URL stays the same.
        playTriggerCounter.intValue = playTriggerCounter.intValue + 1
        showFullscreenHud.value = true
    }
}
