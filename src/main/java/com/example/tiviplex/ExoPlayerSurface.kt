package com.example.tiviplex

import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * ExoPlayer built from the playback settings: [bufferSeconds] sets the buffer the player keeps
 * ahead, [useHardwareDecoder] false limits the decoders to software ones. Changing either builds a
 * new player; the old one is released by [PlayerReleaser].
 */
@Composable
fun rememberTiviExoPlayer(bufferSeconds: Int, useHardwareDecoder: Boolean): ExoPlayer {
    val context = LocalContext.current
    val exo = remember(bufferSeconds, useHardwareDecoder) {
        val bufferMs = (bufferSeconds * 1000).coerceAtLeast(1000)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(bufferMs, bufferMs * 2, minOf(2500, bufferMs), minOf(5000, bufferMs))
            .build()
        val codecSelector = if (useHardwareDecoder) {
            MediaCodecSelector.DEFAULT
        } else {
            MediaCodecSelector { mime, secure, tunneling ->
                MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).filter { it.softwareOnly }
            }
        }
        val renderers = DefaultRenderersFactory(context.applicationContext)
            .setMediaCodecSelector(codecSelector)
            .setEnableDecoderFallback(true)
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("TiviPlex/1.0")
            .setAllowCrossProtocolRedirects(true)
        ExoPlayer.Builder(context.applicationContext, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
            .apply { playWhenReady = true }
    }
    DisposableEffect(exo) { PlayerReleaser(exo) }
    return exo
}

/**
 * Video surface for one ExoPlayer. Several surfaces may show the same player one after another;
 * the last one attached gets the picture, and leaving only unbinds its own view.
 * aspectMode: 0 = passend, 1 = Bildschirm, 2 = Grossaufnahme.
 */
@Composable
fun SharedExoPlayerSurface(exo: ExoPlayer, modifier: Modifier = Modifier, aspectMode: Int = 0) {
    val frameHolder = remember { arrayOfNulls<AspectRatioFrameLayout>(1) }
    val holder = remember { arrayOfNulls<TextureView>(1) }
    val listener = remember(exo) { AspectRatioListener(frameHolder) }
    DisposableEffect(exo) {
        exo.addListener(listener)
        SharedSurfaceDisposer(exo, listener, holder)
    }
    // A new player gets a new view, so its texture view is bound to that player.
    key(exo) { AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                val frame = AspectRatioFrameLayout(ctx)
                val texture = TextureView(ctx)
                frame.addView(texture, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                keepScreenOn = true
                frameHolder[0] = frame
                holder[0] = texture
                exo.setVideoTextureView(texture)
                // A player that already knows its picture size gets the ratio right away.
                val size = exo.videoSize
                if (size.height > 0) frame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height)
            }
        },
        modifier = modifier,
        update = {
            frameHolder[0]?.resizeMode = when (aspectMode) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    ) }
}
