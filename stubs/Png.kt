// Stand-in art: a small solid-colour PNG made in code, for the posters and thumbs the stand-ins serve.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Builds the whole PNG in memory: the raw pixel rows are deflated into one IDAT chunk, which sits
 * between IHDR and IEND, and each chunk is written with its CRC32.
 */
object Png {
    /** A 40x60 poster in one colour taken from [seed]. */
    fun solid(seed: Int, width: Int = 40, height: Int = 60): ByteArray {
        val rgb = intArrayOf(0x40 + (seed and 0x7F), 0x40 + ((seed shr 8) and 0x7F), 0x40 + ((seed shr 16) and 0x7F))
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { rgb.forEach { c -> raw.write(c) } }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArray(raw.size() + 64)
        val zlen = deflater.deflate(z)
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            d.writeInt(body.size)
            val t = type.toByteArray()
            d.write(t); d.write(body)
            d.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
        }
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", z.copyOf(zlen))
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
