/*
 * Compose effect cleanup that stops, empties and releases an ExoPlayer, swallowing any exception
 * on the way.
 */
package com.example.tiviplex

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaser(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.stop(); player.clearMediaItems(); player.release() }
    }
}
