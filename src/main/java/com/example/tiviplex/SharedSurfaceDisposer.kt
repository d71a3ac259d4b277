/*
 * Compose effect cleanup that takes the aspect-ratio listener off the ExoPlayer. It also detaches
 * the texture view in slot 0 when one has been stored there.
 */
package com.example.tiviplex

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class SharedSurfaceDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: AspectRatioListener,
    private val holder: Array<TextureView?>,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        holder[0]?.let { exoPlayer.clearVideoTextureView(it) }
    }
}
