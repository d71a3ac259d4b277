/*
 * Switches playback to one fixed channel when invoked, as a zero-argument callback. It updates the
 * shared active channel and stream URL, stores the channel id and bumps the play trigger. It then
 * closes the quick channel drawer and moves focus to the fullscreen view.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

class SwitchToChannel(
    private val ch: TvChannel,
    private val storage: AppStorage,
    private val fullscreenFocusRequester: FocusRequester,
    private val activeChannel: MutableState<TvChannel>,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
    private val showQuickChannelDrawer: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        activeChannel.value = ch

        // Persists the id so storage holds the most recently chosen channel.
        storage.setLastChannelId(ch.id)
        activeStreamUrl.value = ch.streamUrl
        playTriggerCounter.intValue++
        showQuickChannelDrawer.value = false
        // requestFocus throws if the requester is not attached to a composed node, so the failure
        // is ignored and the switch still completes.
        try {
            fullscreenFocusRequester.requestFocus()
        } catch (_: Exception) {
            // Ignore Exception
        }
    }
}
