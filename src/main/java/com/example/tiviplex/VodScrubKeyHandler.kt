/*
 * Handles keys for on-demand playback by moving a pending scrub position with left and right and
 * committing it with center or Enter. Left and right only update scrubPos, starting from the
 * current position when nothing is pending. The player seeks only on confirm, after which the
 * pending value is cleared. While scrubbing is allowed, every key-down counts as an interaction.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class VodScrubKeyHandler(
    private val canScrub: Boolean,
    private val onInteraction: () -> Unit,
    private val scrubPos: MutableState<Long?>,
    private val currentPos: MutableLongState,
    private val duration: MutableLongState,
    private val player: TiviPlayer,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Key-up events, and every key when scrubbing is disabled, are left unhandled for other
        // handlers.
        if (!canScrub || event.type != KeyEventType.KeyDown) return false
        onInteraction()
        // Schrittweite waechst, je laenger die Taste gehalten wird
        val step = when {
            // A repeatCount of 0–1 gives 10 s, 2–5 gives 30 s, 6–12 gives 60 s, and anything above
            // 12 gives two minutes.
            nativeEvent.repeatCount > 12 -> 120_000L
            nativeEvent.repeatCount > 5 -> 60_000L
            nativeEvent.repeatCount > 1 -> 30_000L
            else -> 10_000L
        }
        return when (event.key) {
            Key.DirectionLeft -> {
                val base = scrubPos.value ?: currentPos.longValue
                // Clamped to 0..duration, so a base of 5000 minus a 10000 step gives 0.
                scrubPos.value = (base - step).coerceIn(0L, duration.longValue)
                true
            }
            Key.DirectionRight -> {
                val base = scrubPos.value ?: currentPos.longValue
                scrubPos.value = (base + step).coerceIn(0L, duration.longValue)
                true
            }
            Key.DirectionCenter, Key.Enter -> {
                // Confirming with nothing pending still consumes the key but does not seek.
                scrubPos.value?.let {
                    player.seekTo(it)
                    scrubPos.value = null
                }
                true
            }
            else -> false
        }
    }
}
