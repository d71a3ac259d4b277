/*
 * Waits 300 ms, then stores the channel; if the caller is cancelled during the wait, the old value
 * stays.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun liveTvDebounceChannel(channel: TvChannel, debouncedChannel: MutableState<TvChannel>) {
    delay(300L)
    debouncedChannel.value = channel
}
