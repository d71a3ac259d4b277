/*
 * Adapts an ExoPlayer to the TiviPlayer interface. Most getters and transport calls pass straight
 * through, while one Media3 listener registered at construction sends state changes and error
 * texts to every registered TiviPlayerListener. Track listing builds "group:track" ids from the
 * current Tracks, and selection parses those ids back into overrides on the track selection
 * parameters, so an id is only meaningful while the track groups stay the same. The diagnostics
 * probe keeps the previous frame count and timestamp between calls to compute a frame rate.
 */
package com.example.tiviplex

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [TiviPlayer] über ExoPlayer.
 */
class ExoTiviPlayer(val exo: ExoPlayer) : TiviPlayer {

    override val engineName = "ExoPlayer"

    /**
     * forEach walks a snapshot of this list, so a listener may add or remove listeners during a
     * callback without breaking the iteration.
     */
    private val listeners = CopyOnWriteArrayList<TiviPlayerListener>()

    init {
        // Zustände und Fehler von Media3 an die eigenen Listener weiterreichen.
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) =
                listeners.forEach { it.onState(state) }

            override fun onPlayerError(error: PlaybackException) {
                // Only HTTP response code failures yield a code, so a 404 adds " (HTTP 404)" after
                // the error code name; any other cause gives null and no suffix.
                val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)
                    ?.responseCode
                listeners.forEach {
                    it.onError("Wiedergabefehler: ${error.errorCodeName}" +
                        (code?.let { c -> " (HTTP $c)" } ?: ""))
                }
            }
        })
    }

    override val playbackState: Int get() = exo.playbackState
    override var playWhenReady: Boolean
        get() = exo.playWhenReady
        set(value) { exo.playWhenReady = value }
    override val isPlaying: Boolean get() = exo.isPlaying
    override val currentPosition: Long get() = exo.currentPosition
    override val duration: Long get() = exo.duration
    override val mediaItemCount: Int get() = exo.mediaItemCount

    override fun setSource(url: String, startMs: Long) {
        val item = MediaItem.fromUri(url)
        // A start of zero or below is not sent as a position, so the item begins at its default
        // position.
        if (startMs > 0) exo.setMediaItem(item, startMs)
        else exo.setMediaItem(item)
    }

    override fun prepare() = exo.prepare()
    override fun play() = exo.play()
    override fun pause() = exo.pause()
    override fun stop() = exo.stop()
    override fun clearMediaItems() = exo.clearMediaItems()
    override fun seekTo(ms: Long) = exo.seekTo(ms)
    override fun seekToDefaultPosition() = exo.seekToDefaultPosition()

    override fun renderedFrames(): Int {
        // Returns -1 while no video decoder counters exist, so callers can tell "no decoder" apart
        // from zero frames; ensureUpdated makes the playback thread's counts visible before
        // reading.
        val counters = exo.videoDecoderCounters ?: return -1
        counters.ensureUpdated()
        return counters.renderedOutputBufferCount
    }

    override fun hasVideo(): Boolean = exo.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)

    override fun addListener(l: TiviPlayerListener) { listeners.add(l) }
    override fun removeListener(l: TiviPlayerListener) { listeners.remove(l) }

    override fun release() {
        // Der ExoPlayer wird hier nicht freigegeben.
    }

    // --- Spurauswahl ---------------------------------------------------------

    private fun trackLabel(f: Format, idx: Int, audio: Boolean): String {
        // Blank codes and "und" (undetermined) are treated as missing; "de" becomes "Deutsch", and
        // a code with no German name falls back to the raw code.
        val langCode = f.language?.takeIf { it.isNotBlank() && it != "und" }
        val lang = langCode?.let {
            java.util.Locale(it).getDisplayLanguage(java.util.Locale.GERMAN).ifBlank { it }
        }
        // Label priority is container label, then language name, then "Spur n", where n counts
        // supported tracks of this type rather than the index inside the group.
        val base = f.label?.takeIf { it.isNotBlank() } ?: lang ?: "Spur ${idx + 1}"
        if (!audio) return base
        // For example, a 2-channel "audio/mp4a-latm" track in "de" is labelled "Deutsch (Stereo
        // MP4A-LATM)".
        val kanal = when (f.channelCount) {
            1 -> "Mono"; 2 -> "Stereo"; 6 -> "5.1"; 8 -> "7.1"
            else -> if (f.channelCount > 0) "${f.channelCount}ch" else ""
        }
        val codec = f.sampleMimeType?.substringAfter('/')?.uppercase(java.util.Locale.ROOT)
            ?.takeIf { it.isNotBlank() }.orEmpty()
        val zusatz = listOf(kanal, codec).filter { it.isNotEmpty() }.joinToString(" ")
        return if (zusatz.isEmpty()) base else "$base ($zusatz)"
    }

    private fun tracksOfType(
        type: Int,
        audio: Boolean
    ): List<TrackOption> {
        val out = mutableListOf<TrackOption>()
        // pos runs across all groups of the type and skips unsupported tracks, so fallback numbers
        // have no gaps.
        var pos = 0
        exo.currentTracks.groups.forEachIndexed { gi, group ->
            if (group.type != type) return@forEachIndexed
            for (ti in 0 until group.length) {
                if (!group.isTrackSupported(ti)) continue
                out += TrackOption(
                    "$gi:$ti",
                    trackLabel(group.getTrackFormat(ti), pos, audio),
                    group.isTrackSelected(ti)
                )
                pos++
            }
        }
        return out
    }

    /**
     * Any exception while reading tracks yields an empty list instead of reaching the caller.
     */
    override fun audioTracks(): List<TrackOption> = runCatching {
        tracksOfType(C.TRACK_TYPE_AUDIO, audio = true)
    }.getOrDefault(emptyList())

    override fun subtitleTracks(): List<TrackOption> = runCatching {
        // While the text type is disabled, every subtitle option is reported as unselected,
        // whatever the group itself reports.
        val disabled = exo.trackSelectionParameters
            .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        tracksOfType(C.TRACK_TYPE_TEXT, audio = false)
            .map { if (disabled) it.copy(selected = false) else it }
    }.getOrDefault(emptyList())

    private fun overrideFor(id: String): TrackSelectionOverride? {
        // An id without a colon uses the whole string for both parts, so "3" means group 3, track
        // 3. Non-numeric parts or a missing group give null.
        val gi = id.substringBefore(':').toIntOrNull() ?: return null
        val ti = id.substringAfter(':').toIntOrNull() ?: return null
        val group = exo.currentTracks.groups.getOrNull(gi) ?: return null
        return TrackSelectionOverride(group.mediaTrackGroup, ti)
    }

    /**
     * setOverrideForType replaces any earlier audio override, and an unparsable id leaves the
     * parameters unchanged. The trailing let discards the Result, so failures are swallowed and
     * the function returns Unit.
     */
    override fun selectAudio(id: String) = runCatching {
        val ov = overrideFor(id) ?: return@runCatching
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(ov)
            .build()
    }.let { }

    override fun selectSubtitle(id: String?) = runCatching {
        val params = exo.trackSelectionParameters.buildUpon()
        // A null id turns subtitles off. A real id must re-enable the text type, or an earlier
        // null call would keep every text track off despite the override.
        if (id == null) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // An unparsable id returns before build, so neither the re-enabling nor the override
            // is applied.
            val ov = overrideFor(id) ?: return@runCatching
            params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(ov)
        }
        exo.trackSelectionParameters = params.build()
    }.let { }

    // --- Diagnose-Probe ----------------------------------------------------

    private var lastRendered = 0
    /**
     * The first diagnostics call therefore averages the frames rendered since the counters started
     * over the time since construction.
     */
    private var lastT = System.currentTimeMillis()

    override fun diagnostics(): String {
        val counters = exo.videoDecoderCounters
        counters?.ensureUpdated()
        val rendered = counters?.renderedOutputBufferCount ?: 0
        val now = System.currentTimeMillis()
        // Frames since the last call per elapsed millisecond, scaled to seconds: 250 more frames
        // after 10000 ms gives 25.0/s. Equal timestamps give 0 and avoid dividing by zero.
        val fps = if (now > lastT) (rendered - lastRendered) * 1000f / (now - lastT) else 0f
        lastRendered = rendered
        lastT = now

        val state = when (exo.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "?"
        }
        val vf = exo.videoFormat
        val af = exo.audioFormat
        // Unlike tracksOfType, this list includes unsupported tracks; groups are joined by " ; "
        // and tracks by ",".
        val audioGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val audioDetail = audioGroups.joinToString(" ; ") { g ->
            (0 until g.length).joinToString(",") { i ->
                val f = g.getTrackFormat(i)
                "${f.sampleMimeType} ${f.codecs ?: ""} ${f.channelCount}ch ${f.sampleRate}Hz"
            }
        }
        return buildString {
            append("player=ExoPlayer state=$state ")
            // The buffered lead is bufferedPosition minus currentPosition, truncated to whole
            // seconds.
            append("play=${exo.isPlaying} pos=${exo.currentPosition / 1000}s buf=+${
                (exo.bufferedPosition - exo.currentPosition) / 1000
            }s\n")
            // A missing video or audio format is printed as "null" by the string templates.
            append("video=${vf?.width}x${vf?.height} ${vf?.frameRate}fps ${vf?.sampleMimeType}\n")
            append("gerendert=$rendered (${"%.1f".format(fps)}/s) verworfen=${
                counters?.droppedBufferCount
            } uebersprungen=${counters?.skippedOutputBufferCount}\n")
            append("audio=${af?.sampleMimeType ?: "KEIN FORMAT"} ${af?.channelCount ?: 0}ch ${
                af?.sampleRate ?: 0
            }Hz | spuren=${audioGroups.size} nicht-unterstuetzt=${
                audioGroups.count { !it.isSupported }
            }\n")
            append("tonspur-format=$audioDetail")
        }
    }
}
