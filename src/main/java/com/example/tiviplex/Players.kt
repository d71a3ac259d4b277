/*
 * Hides the playback engine behind TiviPlayer: rememberTiviPlayer creates and keeps either a VLC
 * player or a wrapped ExoPlayer, and TiviPlayerSurface picks the matching video view by the
 * player's runtime type. A VLC player is released when it leaves composition or is replaced, and
 * its surface detaches it on disposal and attaches it to a freshly created layout.
 */
package com.example.tiviplex

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.videolan.libvlc.util.VLCVideoLayout

// Einheitlicher Player: je nach gewählter Engine ExoPlayer (Media3) oder VLC.
@Composable
fun rememberTiviPlayer(engine: Int, bufferSeconds: Int, useHardwareDecoder: Boolean): TiviPlayer {
    val context = LocalContext.current
    return if (engine == PlayerEngine.VLC) {
        // Keyed on both settings, so changing either builds a new VLC player, and the effect
        // below, keyed on the instance, releases the old one.
        val vlc = remember(bufferSeconds, useHardwareDecoder) {
            VlcTiviPlayer(context, bufferSeconds, useHardwareDecoder)
        }
        DisposableEffect(vlc) { onDispose { vlc.release() } }
        vlc
    } else {
        val exo = rememberTiviExoPlayer(bufferSeconds, useHardwareDecoder)
        // The wrapper is remembered per ExoPlayer instance, so recomposition reuses it.
        remember(exo) { ExoTiviPlayer(exo) }
    }
}

// Video-Fläche für einen engine-agnostischen TiviPlayer.
@Composable
fun TiviPlayerSurface(
    player: TiviPlayer,
    modifier: Modifier = Modifier,
    aspectMode: Int = 0
) {
    when (player) {
        is ExoTiviPlayer -> SharedExoPlayerSurface(player.exo, modifier, aspectMode)
        is VlcTiviPlayer -> {
            DisposableEffect(player) { onDispose { player.detach() } }
            // A new player (changed buffer or decoder setting) gets a new view, which attaches it.
            key(player) { AndroidView(
                factory = { ctx ->
                    VLCVideoLayout(ctx).apply {
                        keepScreenOn = true
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        player.attach(this)
                        // Sets the aspect mode once at creation; update reapplies it whenever
                        // aspectMode changes.
                        player.setAspect(aspectMode)
                    }
                },
                modifier = modifier,
                update = { player.setAspect(aspectMode) }
            ) }
        }
    }
}
