// Part of the VLC engine stand-in (stubs/vlc): what LibVLC's MPEG-TS demuxer learns from a transport
// stream: the programme map's elementary streams (kind, PID, language) and the time their
// timestamps span.
package stubs.vlc

internal class TsProbe private constructor(val tracks: List<Track>, val lengthMs: Long) {
    enum class Kind { VIDEO, AUDIO, SPU }

    /** One elementary stream; VLC's ES id for a TS stream is its PID. */
    data class Track(val pid: Int, val kind: Kind, val language: String?)

    companion object {
        private val VIDEO_TYPES = setOf(0x01, 0x02, 0x10, 0x1B, 0x24, 0x42, 0xEA)
        private val AUDIO_TYPES = setOf(0x03, 0x04, 0x0F, 0x11, 0x81, 0x87)

        /** The streams of [data], or null when it holds no transport stream with a programme map. */
        fun of(data: ByteArray): TsProbe? {
            val start = (0 until minOf(188, data.size)).firstOrNull { o ->
                data[o] == 0x47.toByte() && (o + 188 >= data.size || data[o + 188] == 0x47.toByte())
            } ?: return null
            var pmtPid = -1
            var tracks: List<Track>? = null
            val pts = HashMap<Int, MutableList<Long>>()
            var o = start
            while (o + 188 <= data.size) {
                val p = data.copyOfRange(o, o + 188)
                o += 188
                if (p[0] != 0x47.toByte()) break
                val pid = ((p[1].u and 0x1F) shl 8) or p[2].u
                val unitStart = p[1].u and 0x40 != 0
                val afc = (p[3].u shr 4) and 3
                if (afc == 0 || afc == 2 || !unitStart) continue
                val at = if (afc == 3) 5 + p[4].u else 4
                if (at >= 188) continue
                val payload = p.copyOfRange(at, 188)
                when {
                    // Only the first PAT and the first PMT are read, each from one packet, and
                    // from the PAT only its first programme is taken; LibVLC's demuxer instead
                    // joins sections that span several packets, follows table version changes and
                    // lists every programme.
                    pid == 0 && pmtPid < 0 -> pmtPid = pat(payload)
                    pid == pmtPid && tracks == null -> tracks = pmt(payload)
                    tracks != null && tracks.any { it.pid == pid } -> pesPts(payload)?.let { pts.getOrPut(pid) { mutableListOf() } += it }
                }
            }
            val found = tracks ?: return null
            // The stream with the most timestamps gives the length: first to last, plus one frame.
            val times = pts.values.maxByOrNull { it.size }.orEmpty()
            val length = if (times.size < 2) 0L else (times.last() - times.first() + times.last() - times[times.size - 2]) / 90
            return TsProbe(found, length)
        }

        private val Byte.u get() = toInt() and 0xFF

        /** The section after the pointer field, cut to its section_length (without the CRC). */
        private fun section(payload: ByteArray, tableId: Int): ByteArray? {
            val s = 1 + payload[0].u
            if (s + 3 > payload.size || payload[s].u != tableId) return null
            val len = ((payload[s + 1].u and 0x0F) shl 8) or payload[s + 2].u
            if (s + 3 + len > payload.size || len < 9) return null
            return payload.copyOfRange(s, s + 3 + len - 4)
        }

        private fun pat(payload: ByteArray): Int {
            val s = section(payload, 0x00) ?: return -1
            var i = 8
            while (i + 4 <= s.size) {
                val program = (s[i].u shl 8) or s[i + 1].u
                if (program != 0) return ((s[i + 2].u and 0x1F) shl 8) or s[i + 3].u
                i += 4
            }
            return -1
        }

        private fun pmt(payload: ByteArray): List<Track>? {
            val s = section(payload, 0x02) ?: return null
            var i = 12 + (((s[10].u and 0x0F) shl 8) or s[11].u)
            val out = mutableListOf<Track>()
            while (i + 5 <= s.size) {
                val type = s[i].u
                val pid = ((s[i + 1].u and 0x1F) shl 8) or s[i + 2].u
                val infoLen = ((s[i + 3].u and 0x0F) shl 8) or s[i + 4].u
                val desc = s.copyOfRange(i + 5, minOf(s.size, i + 5 + infoLen))
                i += 5 + infoLen
                val tags = descriptors(desc)
                val kind = when {
                    type in VIDEO_TYPES -> Kind.VIDEO
                    type in AUDIO_TYPES -> Kind.AUDIO
                    type == 0x06 && (0x59 in tags || 0x56 in tags) -> Kind.SPU
                    type == 0x06 && (0x6A in tags || 0x7A in tags || 0x7B in tags) -> Kind.AUDIO
                    else -> null
                } ?: continue
                val lang = (tags[0x0A] ?: tags[0x59] ?: tags[0x56])?.takeIf { it.size >= 3 }?.let { String(it, 0, 3, Charsets.ISO_8859_1) }
                out += Track(pid, kind, lang)
            }
            return out
        }

        private fun descriptors(d: ByteArray): Map<Int, ByteArray> {
            val out = HashMap<Int, ByteArray>()
            var i = 0
            while (i + 2 <= d.size) {
                val len = d[i + 1].u
                out[d[i].u] = d.copyOfRange(i + 2, minOf(d.size, i + 2 + len))
                i += 2 + len
            }
            return out
        }

        private fun pesPts(p: ByteArray): Long? {
            if (p.size < 14 || p[0].u != 0 || p[1].u != 0 || p[2].u != 1 || p[7].u and 0x80 == 0) return null
            return (((p[9].u shr 1) and 0x07).toLong() shl 30) or (p[10].u.toLong() shl 22) or
                ((p[11].u shr 1).toLong() shl 15) or (p[12].u.toLong() shl 7) or (p[13].u shr 1).toLong()
        }
    }
}
