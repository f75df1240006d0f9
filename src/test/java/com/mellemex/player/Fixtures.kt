/*
 * Builds WAV, FLAC, ID3v2 and DSF byte layouts in memory and writes them to the given file, with a
 * chosen rate, depth, channel count and length. The endian helpers and the chunk builder are
 * shared by all the formats. The id3, uslt and txxx results are plain bytes that callers place in
 * a WAV tail, a FLAC prefix or a DSF file.
 */
package com.mellemex.player

import java.io.ByteArrayOutputStream
import java.io.File

/** Writes small audio files with real headers and tags. */
object Fixtures {
    private fun le(n: Int, v: Long) = ByteArray(n) { (v shr (8 * it)).toByte() }
    private fun be(n: Int, v: Long) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
    /**
     * Odd-sized bodies get one zero pad byte, so a 5-byte body takes 4 + 4 + 5 + 1 = 14 bytes.
     */
    private fun chunk(id: String, body: ByteArray) = id.toByteArray() + le(4, body.size.toLong()) + body + ByteArray(body.size and 1)

    fun wav(f: File, rate: Int = 44100, bits: Int = 16, ch: Int = 2, ms: Long = 1000, tail: ByteArray = ByteArray(0)): File {
        val block = ch * bits / 8
        val fmt = le(2, 1) + le(2, ch.toLong()) + le(4, rate.toLong()) + le(4, rate.toLong() * block) + le(2, block.toLong()) + le(2, bits.toLong())
        // With the defaults a frame is 2 * 16 / 8 = 4 bytes, so one second of data is 44100 * 4 =
        // 176400 zero bytes.
        val body = "WAVE".toByteArray() + chunk("LIST", "INFOjunk".toByteArray()) + chunk("fmt ", fmt) +
            chunk("data", ByteArray((rate * ms / 1000 * block).toInt())) + tail
        f.writeBytes("RIFF".toByteArray() + le(4, body.size.toLong()) + body); return f
    }

    fun id3Chunk(tag: ByteArray) = chunk("id3 ", tag)

    fun flac(f: File, rate: Int = 96000, bits: Int = 24, ch: Int = 2, ms: Long = 2000, comments: List<String> = emptyList(), prefix: ByteArray = ByteArray(0)): File {
        // Packs the rate, the channel count minus one, the bit depth minus one and the sample
        // count into one 64-bit field; the defaults give 96000 * 2000 / 1000 = 192000 samples.
        val packed = (rate.toLong() shl 44) or ((ch - 1).toLong() shl 41) or ((bits - 1).toLong() shl 36) or (rate * ms / 1000)
        // This block body adds up to 2 + 2 + 6 + 8 + 16 = 34 bytes, the length written in its
        // header.
        val info = be(2, 4096) + be(2, 4096) + ByteArray(6) + be(8, packed) + ByteArray(16)
        val vendor = "test".toByteArray()
        val vorbis = le(4, vendor.size.toLong()) + vendor + le(4, comments.size.toLong()) +
            comments.fold(ByteArray(0)) { a, c -> c.toByteArray().let { a + le(4, it.size.toLong()) + it } }
        val last = comments.isEmpty()
        f.writeBytes(prefix + "fLaC".toByteArray() + byteArrayOf(if (last) 0x80.toByte() else 0) + be(3, 34) + info +
            (if (last) ByteArray(0) else byteArrayOf(0x84.toByte()) + be(3, vorbis.size.toLong()) + vorbis) + ByteArray(64))
        return f
    }

    /**
     * Keeps seven bits per byte, high byte first, so 200 becomes 0, 0, 1, 72.
     */
    private fun syncsafe(v: Int) = ByteArray(4) { ((v shr (7 * (3 - it))) and 0x7F).toByte() }

    /** An ID3v2 tag ([major] 3 or 4) holding the given frames. */
    fun id3(major: Int, vararg frames: Pair<String, ByteArray>): ByteArray {
        val body = ByteArrayOutputStream()
        for ((id, b) in frames) body.write(id.toByteArray() + (if (major == 4) syncsafe(b.size) else be(4, b.size.toLong())) + ByteArray(2) + b)
        val bytes = body.toByteArray()
        return "ID3".toByteArray() + byteArrayOf(major.toByte(), 0, 0) + syncsafe(bytes.size) + bytes
    }

    fun uslt(text: String, utf16: Boolean = false) = if (utf16)
        byteArrayOf(1) + "eng".toByteArray() + byteArrayOf(0, 0) + byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE)
    else byteArrayOf(3) + "eng".toByteArray() + byteArrayOf(0) + text.toByteArray()

    fun txxx(desc: String, value: String) = byteArrayOf(3) + desc.toByteArray() + byteArrayOf(0) + value.toByteArray()

    fun dsf(f: File, tag: ByteArray): File {
        // The header is 4 + 8 + 8 + 8 = 28 bytes, so the tag begins at offset 28 and the whole
        // file is 28 plus the tag size.
        val head = "DSD ".toByteArray() + le(8, 28) + le(8, 28L + tag.size) + le(8, 28)
        f.writeBytes(head + tag); return f
    }
}
