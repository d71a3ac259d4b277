/*
 * Implements TiviPlayer on LibVLC. setSource loads a Media, play starts it, and LibVLC's event
 * callback drives a small state field that setState announces to registered listeners. A start
 * offset waits until the first Playing event. The released flag turns most later calls into no-ops
 * or default values. attach, detach and setAspect work with VLC's own video layout.
 */
package com.example.tiviplex

import android.content.Context
import android.net.Uri
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Alternative Wiedergabe-Engine auf LibVLC.
 * @param hwDecode true = MediaCodec-Hardwaredekodierung, false = reine Software-Dekodierung.
 *
 * Ereignisse werden auf den reduzierten TiviPlayer-Zustand abgebildet
 * (IDLE/BUFFERING/READY/ENDED + Fehler).
 */
@Suppress("DEPRECATION")
class VlcTiviPlayer(
    context: Context,
    bufferSeconds: Int,
    private val hwDecode: Boolean,
) : TiviPlayer {

    /**
     * Caching is bufferSeconds*200 clamped to 1500..8000 ms. For example, 5 s gives 1000, which is
     * raised to 1500; 30 s gives 6000; 60 s gives 12000, which is capped at 8000.
     */
    private val libVlc: LibVLC = LibVLC(
        context.applicationContext,
        ArrayList<String>().apply {
            add("""--http-user-agent=TiviPlex/1.0""")
            add("--http-reconnect")
            add("--network-caching=${(bufferSeconds * 200).coerceIn(1500, 8000)}")
            add("--live-caching=${(bufferSeconds * 200).coerceIn(1500, 8000)}")
        },
    )
    private val mp: MediaPlayer = MediaPlayer(libVlc)
    /**
     * Same clamped value, used again as a per-media option and shown in diagnostics.
     */
    private val cachingMs = (bufferSeconds * 200).coerceIn(1500, 8000)
    /**
     * A copy-on-write list lets listeners be added or removed while an event is being dispatched.
     */
    private val listeners = CopyOnWriteArrayList<TiviPlayerListener>()
    private var state = Player.STATE_IDLE
    private var hasMedia = false
    private var released = false
    /**
     * Zero means no offset is pending.
     */
    private var pendingStartMs = 0L
    private var layout: VLCVideoLayout? = null

    init {
        mp.setEventListener { e ->
            when (e.type) {
                MediaPlayer.Event.Opening -> setState(Player.STATE_BUFFERING)
                MediaPlayer.Event.Buffering -> {
                    when {
                        // Below 100 percent, state changes to BUFFERING only if it has already
                        // left IDLE, so buffering events after an error or stop do not bring the
                        // state back.
                        e.buffering < 100f -> {
                            if (state != Player.STATE_IDLE) setState(Player.STATE_BUFFERING)
                        }
                        // At 100 percent, READY is reported only while VLC is actually playing.
                        state == Player.STATE_BUFFERING && mp.isPlaying ->
                            setState(Player.STATE_READY)
                    }
                }
                MediaPlayer.Event.Playing -> {
                    setState(Player.STATE_READY)
                    // Start-Offset erst beim Abspielen setzen.
                    if (pendingStartMs > 0) {
                        mp.setTime(pendingStartMs)
                        // Cleared so that later Playing events, for example after a pause, do not
                        // jump back to the start offset.
                        pendingStartMs = 0
                    }
                }
                MediaPlayer.Event.EndReached -> setState(Player.STATE_ENDED)
                // State is set to IDLE before listeners get a fixed error text.
                MediaPlayer.Event.EncounteredError -> {
                    setState(Player.STATE_IDLE)
                    listeners.forEach { it.onError("Wiedergabefehler: VLC") }
                }
                // If time advances while the state is BUFFERING and VLC is playing, this counts as
                // recovery to READY.
                MediaPlayer.Event.TimeChanged ->
                    if (state == Player.STATE_BUFFERING && mp.isPlaying) setState(Player.STATE_READY)
            }
        }
    }

    /**
     * Listeners are notified only on a real change. setSource, stop and clearMediaItems write the
     * field directly, so they reset to IDLE without a callback.
     */
    private fun setState(s: Int) {
        if (state == s) return
        state = s
        listeners.forEach { it.onState(s) }
    }

    override val engineName = "VLC"
    override val playbackState: Int get() = state
    override val isPlaying: Boolean get() = !released && mp.isPlaying
    override val currentPosition: Long get() = if (released) 0L else mp.time.coerceAtLeast(0L)
    override val duration: Long get() = if (released) -1L else mp.length
    override val mediaItemCount: Int get() = if (hasMedia) 1 else 0
    override val selfHealing: Boolean get() = true

    /**
     * LibVLC needs no prepare step. Retries that call prepare depend on playWhenReady and play to
     * restart.
     */
    override fun prepare() {}

    override fun setSource(url: String, startMs: Long) {
        if (released) return
        // Stop errors are ignored, so a new source can still be set.
        try { mp.stop() } catch (e: Throwable) {}
        val media = Media(libVlc, Uri.parse(url))
        media.setHWDecoderEnabled(hwDecode, hwDecode) // true = erzwingen
        // Der Start-Offset wird erst beim Playing-Ereignis angewendet.
        media.addOption(":network-caching=$cachingMs")
        mp.media = media
        // The local Media handle is released once the player has been given the media.
        media.release()
        hasMedia = true
        pendingStartMs = startMs
        // Written without notifying listeners; the next play call moves the state to BUFFERING.
        state = Player.STATE_IDLE
    }

    override fun seekToDefaultPosition() {}

    override fun play() {
        if (!hasMedia || released) return
        // BUFFERING is announced before mp.play so listeners show loading at once; the Playing
        // event then moves the state to READY.
        setState(Player.STATE_BUFFERING)
        mp.play()
    }
    override fun pause() { if (!released) mp.pause() }
    override fun stop() {
        if (!released) {
            try { mp.stop() } catch (e: Throwable) {}
            state = Player.STATE_IDLE
        }
    }
    /**
     * Only the flags are reset. The VLC media is neither stopped nor cleared, but play and
     * playWhenReady will not start it.
     */
    override fun clearMediaItems() { hasMedia = false; state = Player.STATE_IDLE }

    override var playWhenReady: Boolean = true
        set(v) {
            field = v
            // Takes effect at once only when media is loaded and the player is not released;
            // otherwise the value is just stored.
            if (hasMedia && !released) if (v) { if (!mp.isPlaying) mp.play() } else mp.pause()
        }

    /**
     * The value is passed to VLC without clamping.
     */
    override fun seekTo(ms: Long) { if (!released) mp.setTime(ms) }

    override fun hasVideo(): Boolean = !released && mp.videoTracksCount > 0

    /**
     * Tracks with negative ids are dropped. An unnamed track is labelled by its 1-based position
     * after filtering, so the second kept track becomes "Spur 2". Any exception yields an empty
     * list.
     */
    override fun audioTracks(): List<TrackOption> = runCatching {
        if (released) return@runCatching emptyList<TrackOption>()
        val active = mp.audioTrack
        mp.audioTracks?.filter { it.id >= 0 }.orEmpty().mapIndexed { i, t ->
            TrackOption(t.id.toString(), t.name?.takeIf { it.isNotBlank() } ?: "Spur ${i + 1}", t.id == active)
        }
    }.getOrDefault(emptyList())

    override fun subtitleTracks(): List<TrackOption> = runCatching {
        if (released) return@runCatching emptyList<TrackOption>()
        val active = mp.spuTrack
        mp.spuTracks?.filter { it.id >= 0 }.orEmpty().mapIndexed { i, t ->
            TrackOption(t.id.toString(), t.name?.takeIf { it.isNotBlank() } ?: "Untertitel ${i + 1}", t.id == active)
        }
    }.getOrDefault(emptyList())

    /**
     * Ids that are not numbers are ignored.
     */
    override fun selectAudio(id: String) { runCatching { id.toIntOrNull()?.let { mp.setAudioTrack(it) } } }

    /**
     * A null or non-numeric id passes -1, which turns subtitles off.
     */
    override fun selectSubtitle(id: String?) { runCatching { mp.setSpuTrack(id?.toIntOrNull() ?: -1) } }

    override fun addListener(l: TiviPlayerListener) { listeners.add(l) }
    override fun removeListener(l: TiviPlayerListener) { listeners.remove(l) }

    /**
     * Builds two lines. Times are whole seconds by integer division, so 90500 ms shows as 90s and
     * a length of -1 shows as 0s.
     */
    override fun diagnostics(): String = buildString {
        append("player=VLC")
        append(" state=").append(
            when (state) {
                Player.STATE_BUFFERING -> "BUFFERING"; Player.STATE_READY -> "READY"
                Player.STATE_ENDED -> "ENDED"; Player.STATE_IDLE -> "IDLE"; else -> "?"
            },
        )
        append(" play=").append(isPlaying)
        append(" pos=").append(currentPosition / 1000).append("s laenge=").append(duration / 1000).append("s")
        append("\nvideo-spuren=").append(if (released) 0 else mp.videoTracksCount)
        append(" audio-spuren=").append(if (released) 0 else mp.audioTracksCount)
        append(" hw=").append(hwDecode).append(" cache=").append(cachingMs).append("ms")
    }

    /**
     * Passes no display manager, with subtitles on and without a TextureView. Failures are
     * ignored.
     */
    fun attach(view: VLCVideoLayout) {
        layout = view
        runCatching { mp.attachViews(view, null, true, false) }
    }

    fun detach() {
        layout = null
        runCatching { mp.detachViews() }
    }

    /** mode: 0=passend, 1=Bildschirm, 2=Grossaufnahme */
    fun setAspect(mode: Int) {
        // Unknown modes fall back to best fit, the same as mode 0.
        runCatching {
            mp.setVideoScale(
                when (mode) {
                    1 -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                    2 -> MediaPlayer.ScaleType.SURFACE_FILL
                    else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
                },
            )
        }
    }

    /**
     * The released flag makes repeat calls return at once. The event listener is removed first, so
     * no events reach listeners during teardown. The media player is released before the LibVLC
     * instance it was built from. Each step is wrapped so that one failure does not skip the rest.
     */
    override fun release() {
        if (released) return
        released = true
        runCatching { mp.setEventListener(null) }
        runCatching { mp.stop() }
        runCatching { mp.detachViews() }
        runCatching { mp.release() }
        runCatching { libVlc.release() }
    }

    /**
     * Always -1 for this engine.
     */
    override fun renderedFrames(): Int = -1
}
