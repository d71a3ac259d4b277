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
    private val playlistAccountsDelegate: MutableState<List<PlaylistAccount>>,
    private val activePlaylistIdDelegate: MutableState<String>,
    private val m3uInputDelegate: MutableState<String>,
    private val playerErrorTextDelegate: MutableState<String>,
    private val catchupFallbackUrlDelegate: MutableState<String?>,
    private val activeVodTitleDelegate: MutableState<String?>,
    private val activeVodProgressIdDelegate: MutableState<String?>,
    private val activeStreamUrlDelegate: MutableState<String>,
    private val playTriggerCounterDelegate: MutableIntState,
    private val isFullscreenDelegate: MutableState<Boolean>,
    private val showFullscreenHudDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val accounts = playlistAccountsDelegate.value
        val activeAccount = accounts.find { it.id == activePlaylistIdDelegate.value }
        // The active account's M3U URL wins; the typed input is used only when no account id
        // matches.
        val base = activeAccount?.m3uUrl ?: m3uInputDelegate.value
        val sids = MediaRepository.resolveXtreamStreamIds(base, channel)
        val candidates = MediaRepository.buildCatchupStreamUrls(channel, program, base, sids)
        // With no candidates, only the error text changes and current playback state is left as
        // is.
        if (candidates.isEmpty()) {
            playerErrorTextDelegate.value =
                "Catch-up nicht möglich: Stream-Adresse nicht erkannt" +
                    " (${MediaRepository.urlShape(channel.streamUrl)})"
        } else {
            playerErrorTextDelegate.value = ""
            // Candidates split three ways: the first plays now, the second is the fallback, the
            // rest queue in order. Four candidates give one fallback and two queued.
            catchupQueue.clear()
            catchupQueue += candidates.drop(2)
            // A single candidate leaves the fallback null.
            catchupFallbackUrlDelegate.value = candidates.getOrNull(1)
            activeVodTitleDelegate.value = "Catch-up: ${program.title}"
            activeVodProgressIdDelegate.value = null
            activeStreamUrlDelegate.value = candidates[0]
            playTriggerCounterDelegate.intValue = playTriggerCounterDelegate.intValue + 1
            isFullscreenDelegate.value = true
            showFullscreenHudDelegate.value = true
        }
    }
}
