// Stand-in for LibVLC's media player (org.videolan.libvlc.MediaPlayer) under Robolectric: a shadow
// of the real class that replaces its natives. play() fetches the media's location over HTTP(S)
// (with the user agent and caching the app set), demuxes the answer as MPEG-TS (TsProbe) and
// reports what LibVLC reports: Opening, then ESAdded / Buffering / Playing and TimeChanged as the
// main looper's clock advances, EndReached at the end of the stream; EncounteredError when the
// request fails or the answer is no transport stream. Track lists, the selected tracks, time,
// length, pause and seek come from that stream. Events go through the real class's
// dispatchEventFromNative, so they reach the app's listener as LibVLC's own do.
package stubs.vlc

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.videolan.libvlc.AWindow
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.LibVLC

@Implements(value = MediaPlayer::class, isInAndroidSdk = false)
class ShadowMediaPlayer {
    @RealObject private lateinit var real: MediaPlayer

    private val main = Handler(Looper.getMainLooper())
    private var libVlc: ILibVLC? = null
    private var media: ShadowMedia? = null
    /** Bumped by stop and by a new media: results of an older fetch are dropped. */
    private var session = 0
    private var stream: TsProbe? = null
    private var opening = false
    private var playing = false
    private var ended = false
    private var time = 0L
    private var audio = -1
    private var spu = -1
    private var clocks = 0

    @Implementation
    protected fun nativeNewFromLibVlc(libVlc: ILibVLC, window: AWindow?) { this.libVlc = libVlc }

    @Implementation
    protected fun nativeSetMedia(media: IMedia?) {
        nativeStop()
        this.media = (media as? Media)?.let { Shadow.extract<ShadowMedia>(it) }
        stream = null
    }

    @Implementation
    protected fun nativePlay() {
        val m = media ?: return
        if (playing || opening) return
        if (stream != null && !ended) {
            // Paused: goes on where it stopped.
            playing = true
            event(MediaPlayer.Event.Playing)
            scheduleTick(session)
            return
        }
        val mine = ++session
        opening = true; ended = false; time = 0L; stream = null
        event(MediaPlayer.Event.Opening)
        val agent = (libVlc as? LibVLC)?.let { Shadow.extract<ShadowLibVLC>(it).option("http-user-agent") }
        val caching = (m.option("network-caching") ?: (libVlc as? LibVLC)?.let { Shadow.extract<ShadowLibVLC>(it).option("network-caching") })
            ?.toLongOrNull() ?: 1000L
        Thread({
            val probe = runCatching { fetch(m.location, agent) }.getOrNull()?.let { TsProbe.of(it) }
            main.post { if (session == mine) opened(mine, probe, caching) }
        }, "vlc-stand-in-input").apply { isDaemon = true }.start()
    }

    private fun fetch(location: String, agent: String?): ByteArray {
        val conn = URL(location).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000; conn.readTimeout = 10_000
        agent?.let { conn.setRequestProperty("User-Agent", it) }
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val out = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(16 * 1024)
                while (out.size() < MAX_BYTES) { val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n) }
            }
            return out.toByteArray()
        } finally { conn.disconnect() }
    }

    private fun opened(mine: Int, probe: TsProbe?, cachingMs: Long) {
        opening = false
        if (probe == null || probe.tracks.isEmpty()) {
            event(MediaPlayer.Event.EncounteredError)
            return
        }
        stream = probe
        // LibVLC selects the first audio track and no subtitles.
        audio = probe.tracks.firstOrNull { it.kind == TsProbe.Kind.AUDIO }?.pid ?: -1
        spu = -1
        probe.tracks.forEach { event(MediaPlayer.Event.ESAdded, esType(it.kind).toLong(), it.pid.toLong()) }
        event(MediaPlayer.Event.LengthChanged, probe.lengthMs)
        // The whole answer is in, so the cache holds the stream up to its length.
        val filled = if (cachingMs <= 0) 100f else (probe.lengthMs * 100f / cachingMs).coerceAtMost(100f)
        event(MediaPlayer.Event.Buffering, f = filled)
        playing = true
        event(MediaPlayer.Event.Playing)
        if (filled < 100f) event(MediaPlayer.Event.Buffering, f = 100f)
        scheduleTick(mine)
    }

    /** One clock at a time: a pause and a quick resume leave the older tick behind. */
    private fun scheduleTick(mine: Int) {
        val clock = ++clocks
        main.postDelayed({ if (clock == clocks) tick(mine) }, TICK_MS)
    }

    private fun tick(mine: Int) {
        if (session != mine || !playing) return
        val length = stream?.lengthMs ?: 0L
        time = minOf(time + TICK_MS, length)
        event(MediaPlayer.Event.TimeChanged, time)
        if (length > 0) event(MediaPlayer.Event.PositionChanged, f = time.toFloat() / length)
        if (time >= length) {
            playing = false; ended = true
            event(MediaPlayer.Event.EndReached)
        } else scheduleTick(mine)
    }

    @Implementation
    protected fun nativeStop() {
        val was = playing || opening || stream != null
        session++
        playing = false; opening = false; ended = false; time = 0L; stream = null
        if (was) event(MediaPlayer.Event.Stopped)
    }

    @Implementation
    protected fun nativeRelease() { session++; playing = false; opening = false; stream = null }

    @Implementation
    fun pause() {
        if (!playing) return
        playing = false
        event(MediaPlayer.Event.Paused)
    }

    @Implementation fun isPlaying(): Boolean = playing
    @Implementation fun getTime(): Long = if (stream == null) -1L else time
    @Implementation fun getLength(): Long = stream?.lengthMs ?: 0L

    @Implementation
    fun nativeSetTime(time: Long, fast: Boolean): Long {
        val s = stream ?: return -1L
        this.time = time.coerceIn(0L, s.lengthMs)
        event(MediaPlayer.Event.TimeChanged, this.time)
        return 0L
    }

    private fun count(kind: TsProbe.Kind): Int =
        // LibVLC counts the "Disable" entry it adds with the first track of a kind.
        stream?.tracks?.count { it.kind == kind }?.let { if (it == 0) 0 else it + 1 } ?: 0

    private fun descriptions(kind: TsProbe.Kind): Array<MediaPlayer.TrackDescription>? {
        val found = stream?.tracks?.filter { it.kind == kind }.orEmpty()
        if (found.isEmpty()) return null
        val named = listOf(-1 to "Disable") + found.mapIndexed { i, t -> t.pid to ("Track ${i + 1}" + (t.language?.let { " - [$it]" } ?: "")) }
        return named.map { (id, name) ->
            ReflectionHelpers.callStaticMethod<MediaPlayer.TrackDescription>(
                MediaPlayer::class.java, "createTrackDescriptionFromNative",
                ClassParameter.from(Int::class.javaPrimitiveType, id), ClassParameter.from(String::class.java, name),
            )
        }.toTypedArray()
    }

    private fun select(kind: TsProbe.Kind, id: Int): Boolean =
        id == -1 || stream?.tracks?.any { it.kind == kind && it.pid == id } == true

    @Implementation protected fun nativeGetVideoTracksCount(): Int = count(TsProbe.Kind.VIDEO)
    @Implementation protected fun nativeGetAudioTracksCount(): Int = count(TsProbe.Kind.AUDIO)
    @Implementation protected fun nativeGetAudioTracks(): Array<MediaPlayer.TrackDescription>? = descriptions(TsProbe.Kind.AUDIO)
    @Implementation protected fun nativeGetAudioTrack(): Int = if (stream == null) -1 else audio
    @Implementation protected fun nativeSetAudioTrack(index: Int): Boolean = select(TsProbe.Kind.AUDIO, index).also { if (it) audio = index }
    @Implementation protected fun nativeGetSpuTracks(): Array<MediaPlayer.TrackDescription>? = descriptions(TsProbe.Kind.SPU)
    @Implementation protected fun nativeGetSpuTrack(): Int = if (stream == null) -1 else spu
    @Implementation protected fun nativeSetSpuTrack(index: Int): Boolean = select(TsProbe.Kind.SPU, index).also { if (it) spu = index }

    /** As LibVLC's native side does: the real class builds the event and posts it to the listener. */
    private fun event(type: Int, arg1: Long = 0L, arg2: Long = 0L, f: Float = 0f) {
        ReflectionHelpers.callInstanceMethod<Any>(
            real, "dispatchEventFromNative",
            ClassParameter.from(Int::class.javaPrimitiveType, type), ClassParameter.from(Long::class.javaPrimitiveType, arg1),
            ClassParameter.from(Long::class.javaPrimitiveType, arg2), ClassParameter.from(Float::class.javaPrimitiveType, f),
            ClassParameter.from(String::class.java, null),
        )
    }

    private fun esType(kind: TsProbe.Kind): Int = when (kind) {
        TsProbe.Kind.AUDIO -> IMedia.Track.Type.Audio
        TsProbe.Kind.VIDEO -> IMedia.Track.Type.Video
        TsProbe.Kind.SPU -> IMedia.Track.Type.Text
    }

    companion object {
        private const val TICK_MS = 250L
        private const val MAX_BYTES = 16 shl 20
    }
}
