/*
 * Starts catch-up playback for an EPG program. The base URL comes from the active playlist account
 * or the typed M3U input, and MediaRepository derives the candidate stream URLs from it. The first
 * candidate plays, the second becomes the fallback and the rest are queued. Playback is requested
 * by setting the stream URL and bumping a trigger counter.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the catch-up stream candidates for an EPG program and starts playback
 * of the first candidate, keeping the rest as fallbacks.
 */
internal class CatchupStarter(
    private val channel: TvChannel,
    private val program: EpgProgram,
    private val catchupQueue: MutableList<String>,
    private val playlistAccounts: MutableState<List<PlaylistAccount>>,
    private val activePlaylistId: MutableState<String>,
    private val m3uInput: MutableState<String>,
    private val playerErrorText: MutableState<String>,
    private val catchupFallbackUrl: MutableState<String?>,
    private val activeVodTitle: MutableState<String?>,
    private val activeVodProgressId: MutableState<String?>,
    private val activeStreamUrl: MutableState<String>,
    private val playTriggerCounter: MutableIntState,
    private val isFullscreen: MutableState<Boolean>,
    private val showFullscreenHud: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val accounts = playlistAccounts.value
        val activeAccount = accounts.find { it.id == activePlaylistId.value }
        // The typed M3U input is used when no account matches the active id or the matched account
        // has a null m3uUrl.
        val base = activeAccount?.m3uUrl ?: m3uInput.value
        val sids = MediaRepository.resolveXtreamStreamIds(base, channel)
        val candidates = MediaRepository.buildCatchupStreamUrls(channel, program, base, sids)
        if (candidates.isEmpty()) {
            playerErrorText.value =
                "Catch-up nicht möglich: Stream-Adresse nicht erkannt" +
                    " (${MediaRepository.urlShape(channel.streamUrl)})"
        } else {
            playerErrorText.value = ""
            catchupQueue.clear()
            // For candidates [a, b, c, d], a plays, b becomes the fallback and [c, d] are queued.
            // A single candidate leaves the fallback null and the queue empty.
            catchupQueue += candidates.drop(2)
            catchupFallbackUrl.value = candidates.getOrNull(1)
            activeVodTitle.value = "Catch-up: ${program.title}"
            activeVodProgressId.value = null
            activeStreamUrl.value = candidates[0]
            // The counter changes even when the new URL equals the previous one, so a replay of
            // the same stream is still signalled.
            playTriggerCounter.intValue = playTriggerCounter.intValue + 1
            isFullscreen.value = true
            showFullscreenHud.value = true
        }
    }
}
