// Stand-in media: a short valid MPEG transport stream (PAT, PMT and MPEG-1 Layer II audio
// frames of silence), made in code, that the stand-in servers answer stream requests with.
package stubs

import java.io.ByteArrayOutputStream

object TinyTs {
    private const val PMT_PID = 0x1000
    private const val AUDIO_PID = 0x101

    /** [frames] audio frames of 24 ms each (48 kHz, 128 kbit/s, mono). */
    fun clip(frames: Int = 125): ByteArray {
        val out = ByteArrayOutputStream()
        var cc = 0
        // PAT and PMT go out once, at the start, each with continuity counter 0, while broadcast
        // streams repeat them throughout.
        out.write(packet(0, true, 0, section(0x00, byteArrayOf(0, 1, (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()), 1)))
        out.write(packet(PMT_PID, true, 0, section(0x02, byteArrayOf(
            0xF0.toByte(), 0,
            0x03, (0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte(), 0xF0.toByte(), 0), 1)))
        for (i in 0 until frames) {
            val pts = 90_000L + i * 2160L
            val pes = pes(pts, frame())
            var off = 0
            var first = true
            while (off < pes.size) {
                val n = minOf(184, pes.size - off)
                out.write(packet(AUDIO_PID, first, cc, pes.copyOfRange(off, off + n)))
                cc = (cc + 1) and 0x0F
                off += n
                first = false
            }
        }
        return out.toByteArray()
    }

    private fun frame(): ByteArray = ByteArray(384).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFD.toByte(); it[2] = 0x84.toByte(); it[3] = 0xC0.toByte()
    }

    private fun pes(pts: Long, payload: ByteArray): ByteArray {
        val header = byteArrayOf(
            0, 0, 1, 0xC0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
            (((pts shr 14) and 0xFE) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte())
        val len = header.size - 6 + payload.size
        header[4] = (len shr 8).toByte(); header[5] = len.toByte()
        return header + payload
    }

    /** A PSI section (table id, body) with its program/stream number, version 0 and CRC. */
    private fun section(tableId: Int, body: ByteArray, number: Int): ByteArray {
        val head = byteArrayOf(tableId.toByte(), 0, 0, (number shr 8).toByte(), number.toByte(), 0xC1.toByte(), 0, 0)
        // The PMT names the audio PID as PCR PID, but no packet here carries a PCR, which MPEG-2
        // transport streams must send at least every 100 ms.
        val pcr = if (tableId == 0x02) byteArrayOf((0xE0 or (AUDIO_PID shr 8)).toByte(), AUDIO_PID.toByte()) else ByteArray(0)
        val s = head + pcr + body
        val len = s.size - 3 + 4
        s[1] = (0xB0 or (len shr 8)).toByte(); s[2] = len.toByte()
        val crc = crc32(s)
        return byteArrayOf(0) + s + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private fun crc32(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    /** One 188-byte packet; short payloads are padded with an adaptation field of stuffing. */
    private fun packet(pid: Int, start: Boolean, cc: Int, payload: ByteArray): ByteArray {
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47
        p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        p[2] = pid.toByte()
        val stuffing = 184 - payload.size
        if (stuffing > 0) {
            p[3] = (0x30 or cc).toByte()
            p[4] = (stuffing - 1).toByte()
            if (stuffing > 1) p[5] = 0
            System.arraycopy(payload, 0, p, 4 + stuffing, payload.size)
        } else {
            p[3] = (0x10 or cc).toByte()
            System.arraycopy(payload, 0, p, 4, payload.size)
        }
        return p
    }
}
