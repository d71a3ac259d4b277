/*
 * Connects a TiviPlayer's callbacks to Compose state that is shared with the screen, such as the
 * stall and retry counters and the current error and URL holders. The newest error callback is
 * read on every event. Each error is stored in PlayerDiag.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.media3.common.Player

/**
 * Health-Logik fuer den Player: meldet den Puffer-Zustand, setzt bei READY Stall- und
 * Retry-Zaehler zurueck und startet bei Fehlern bis zu zweimal automatisch neu.
 */
class PlayerHealthListener(
    private val onBufferingChanged: (Boolean) -> Unit,
    private val stallCounter: MutableIntState,
    private val retryCount: MutableIntState,
    private val latestOnError: State<(String) -> Unit>,
    private val player: TiviPlayer,
    private val latestUrl: State<String>,
) : TiviPlayerListener {
    override fun onState(state: Int) {
        onBufferingChanged(state == Player.STATE_BUFFERING)
        if (state == Player.STATE_READY) {
            stallCounter.intValue = 0
            retryCount.intValue = 0
            // An empty string clears any error text that was shown before the player recovered.
            latestOnError.value("")
        }
    }

    override fun onError(text: String) {
        PlayerDiag.lastError = text
        latestOnError.value(text)
        // A retry runs only while a URL is set and retryCount is 0 or 1. So two errors in a row
        // without READY between them get retries, and a third does not.
        if (latestUrl.value.isNotBlank() && retryCount.intValue < 2) {
            retryCount.intValue = retryCount.intValue + 1
            // Exceptions during the restart are swallowed, so the callback never throws back into
            // the player.
            runCatching {
                player.prepare()
                player.playWhenReady = true
                player.play()
            }
        }
    }
}
