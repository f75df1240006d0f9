/*
 * Pulls a lyrics string out of an audio file by checking its first 12 bytes and sending it to a
 * parser for FLAC metadata blocks, ID3v2 tags, a DSD header offset, or a RIFF/FORM chunk list.
 * Every parser fetches bytes through readAt, which returns null on a short read, so a truncated
 * file ends the search instead of running past the end. ID3 frame bodies may first drop a data
 * length indicator and undo unsynchronisation before uslt or txxxLyrics decode them through
 * terminated and decode. Only immutable constants are shared, and read is the single entry that
 * turns any exception into null.
 */
package com.mellemex.player.lyrics

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Reads lyrics embedded in an audio file.
 *
 * Tags are parsed in-process over a FileChannel — no MediaMetadataRetriever,
 * bounded memory.
 *
 * Handles FLAC metadata blocks, ID3v2.3/2.4 tags (also inside RIFF/FORM chunk
 * lists or at a stored offset).
 * Any malformed file yields null — every read is bounds-checked and the
 * whole entry catches exceptions.
 */
object EmbeddedLyrics {

    /**
     * USLT or TXXX frames larger than this are skipped unread, so one huge frame cannot force a
     * large allocation.
     */
    private const val MAX_TEXT = 2 * 1024 * 1024   // lyric block hard cap (bytes)

    /**
     * Every read uses an absolute position, so the channel's own position is left unchanged for
     * the caller.
     */
    fun read(ch: FileChannel): String? =
        try { readAny(ch) } catch (e: Exception) { null }

    // ---- container dispatch ------------------------------------------------
    private fun readAny(ch: FileChannel): String? {
        // A file shorter than 12 bytes yields null before any magic is checked.
        val h = readAt(ch, 0, 12) ?: return null
        return when {
            h.startsWith("fLaC") -> flac(ch, 4)
            // Lyrics frames are searched first; only if none are found does id3Size give the tag
            // end, e.g. a 10-byte header with syncsafe size 1000 and no footer gives 1010, where a
            // FLAC stream may begin.
            h.startsWith("ID3") -> id3(ch, 0) ?: id3Size(ch, 0)?.let { end ->
                // Some files carry a FLAC stream after the ID3 tag.
                val p = readAt(ch, end, 4)
                if (p != null && p.startsWith("fLaC")) flac(ch, end + 4) else null
            }
            h.startsWith("DSD ") -> {
                // Little-endian offset at byte 20 points to an ID3 tag.
                val p = readAt(ch, 20, 8) ?: return null
                // An offset of 0 means no metadata chunk, so it is skipped.
                val metaOff = le64(p)
                if (metaOff > 0) id3(ch, metaOff) else null
            }
            // RIFF and FORM headers are 12 bytes, so the chunk walk starts at 12; the flag picks
            // the byte order of chunk lengths.
            h.startsWith("RIFF") -> chunks(ch, 12, littleEndian = true)    // wav
            h.startsWith("FORM") -> chunks(ch, 12, littleEndian = false)   // aiff
            else -> null
        }
    }

    // ---- FLAC: walk metadata blocks to VORBIS_COMMENT ----------------------
    private fun flac(ch: FileChannel, startOff: Long): String? {
        var off = startOff
        while (true) {
            // Each block header holds a last-block bit, a 7-bit type and a 24-bit big-endian
            // length.
            val hdr = readAt(ch, off, 4) ?: return null
            val last = (hdr[0].toInt() and 0x80) != 0
            val type = hdr[0].toInt() and 0x7F
            val len = ((hdr[1].toInt() and 0xFF) shl 16) or
                ((hdr[2].toInt() and 0xFF) shl 8) or (hdr[3].toInt() and 0xFF)
            // Type 4 is VORBIS_COMMENT; a body under 8 bytes cannot hold the vendor length and
            // comment count, so that block is skipped and the walk goes on.
            if (type == 4 && len in 8..16_777_216) {
                val body = readAt(ch, off + 4, len) ?: return null
                return vorbis(body)
            }
            if (last) return null
            // Moves past the header and body, e.g. a 34-byte block at offset 4 leads to 42.
            off += 4 + len
        }
    }

    /** Vorbis comment block: returns the value of the first lyric field. */
    private fun vorbis(b: ByteArray): String? {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val vendorLen = bb.int
        // Vorbis lengths are little-endian, unlike FLAC block headers; a vendor length outside the
        // buffer rejects the block.
        if (vendorLen < 0 || vendorLen > bb.remaining()) return null
        bb.position(bb.position() + vendorLen)
        // A negative count makes repeat run zero times, so the method returns null.
        val count = bb.int.coerceAtMost(10_000)
        repeat(count) {
            if (bb.remaining() < 4) return null
            val l = bb.int
            if (l < 0 || l > bb.remaining()) return null
            val p = bb.position(); val e = p + l
            // Only the first '=' splits key from value, so a value may itself contain '='; an
            // entry with no '=' is skipped.
            val eq = (p until e).firstOrNull { b[it] == '='.code.toByte() }
            if (eq != null) {
                val key = String(b, p, eq - p, Charsets.US_ASCII).uppercase()
                if (key in VORBIS_KEYS)
                    // Keys match case-insensitively, and the first matching entry wins.
                    return String(b, eq + 1, e - eq - 1, Charsets.UTF_8)
            }
            bb.position(e)
        }
        return null
    }

    private val VORBIS_KEYS = setOf("LYRICS", "UNSYNCEDLYRICS", "UNSYNCED LYRICS",
        "SYNCEDLYRICS")

    // ---- ID3v2: USLT frame → lyrics text ----------------------------------
    private fun id3Size(ch: FileChannel, off: Long): Long? {
        val h = readAt(ch, off, 10) ?: return null
        if (!h.startsWith("ID3")) return null
        // Flag bit 0x10 means a 10-byte footer follows the tag body, and the end offset must
        // include it.
        val ftrLen = if ((h[5].toInt() and 0x10) != 0) 10 else 0
        return off + 10 + syncsafe(h, 6) + ftrLen
    }

    private fun id3(ch: FileChannel, off: Long): String? {
        val h = readAt(ch, off, 10) ?: return null
        if (!h.startsWith("ID3")) return null
        val major = h[3].toInt()
        // Other versions return null here, which lets readAny fall back to id3Size.
        if (major != 3 && major != 4) return null      // ignore v2.2
        val unsynchAll = (h[5].toInt() and 0x80) != 0
        val size = syncsafe(h, 6)
        var pos = off + 10
        val end = pos + size
        if ((h[5].toInt() and 0x40) != 0) {            // extended header
            val e = readAt(ch, pos, 4) ?: return null
            // v2.4 stores a syncsafe size that includes its own 4 bytes; v2.3 stores a plain size
            // without them, hence the +4.
            val extLen = if (major == 4) syncsafe(e, 0) else (be32(e, 0) + 4)
            pos += extLen
        }
        var fallback: String? = null                    // best lyric-ish TXXX
        while (pos + 10 <= end) {
            val fh = readAt(ch, pos, 10) ?: return null
            // A zero byte where a frame ID should start marks padding, and no frames follow it.
            if (fh[0].toInt() == 0) break              // padding
            val id = String(fh, 0, 4, Charsets.US_ASCII)
            // Bytes 00 00 01 00 read as 128 in v2.4 but as 256 in v2.3.
            val fsize = if (major == 4) syncsafe(fh, 4) else be32(fh, 4)
            // A zero, negative or overrunning frame size ends the scan rather than trusting the
            // bytes after it.
            if (fsize <= 0 || pos + 10 + fsize > end) break
            val flags = ((fh[8].toInt() and 0xFF) shl 8) or (fh[9].toInt() and 0xFF)
            if ((id == "USLT" || id == "TXXX") && fsize <= MAX_TEXT) {
                var body = readAt(ch, pos + 10, fsize) ?: return null
                // ID3v2.4 data length indicator: skip its 4 bytes.
                if (major == 4 && (flags and 0x01) != 0) body = body.copyOfRange(4, body.size)
                // v2.4 flags unsynchronisation per frame; v2.3 flags it for the whole tag.
                if ((major == 4 && (flags and 0x02) != 0) ||
                    (major == 3 && unsynchAll)) body = unsync(body)
                // The first non-blank USLT returns at once; the first TXXX with a matching
                // description is kept and returned only if no USLT yields text.
                if (id == "USLT") {
                    uslt(body)?.let { return it }       // real lyrics → wins
                } else if (fallback == null) {
                    fallback = txxxLyrics(body)         // description LYRICS/USLT/…
                }
            }
            pos += 10 + fsize
        }
        return fallback
    }

    /** USLT: enc(1) lang(3) desc\0 text → text. */
    private fun uslt(b: ByteArray): String? {
        if (b.size < 5) return null
        val enc = b[0]
        // Text follows the 1-byte encoding, the 3-byte language and the description up to its
        // terminator.
        val (_, after) = terminated(b, 4, enc)     // skip description terminator
        val text = decode(b, after, b.size, enc)
        return text.takeIf { it.isNotBlank() }
    }

    /** TXXX: enc(1) description\0 value → value, only for known lyric keys. */
    private fun txxxLyrics(b: ByteArray): String? {
        if (b.size < 3) return null
        val enc = b[0]
        val (d0, d1) = terminated(b, 1, enc)
        val desc = decode(b, 1, d0, enc).trim().uppercase()
        // The description is trimmed and uppercased, so " lyrics " matches.
        if (desc != "LYRICS" && desc != "UNSYNCEDLYRICS" && desc != "USLT") return null
        val value = decode(b, d1, b.size, enc)
        return value.takeIf { it.isNotBlank() }
    }

    /** Find the terminating \0/\0\0 for `enc`, return (exclusive end, next start). */
    private fun terminated(b: ByteArray, from: Int, enc: Byte): Pair<Int, Int> {
        // Encodings 1 and 2 are UTF-16, so the terminator is two zero bytes checked in steps of 2
        // from the start; other encodings use one zero. With no terminator both ends equal the
        // size, so the value decodes as empty.
        if (enc == 1.toByte() || enc == 2.toByte()) {
            var i = from
            while (i + 1 < b.size) {
                if (b[i] == 0.toByte() && b[i + 1] == 0.toByte()) return i to i + 2
                i += 2
            }
            return b.size to b.size
        }
        var i = from
        while (i < b.size) { if (b[i] == 0.toByte()) return i to i + 1; i++ }
        return b.size to b.size
    }

    private fun decode(b: ByteArray, from: Int, to: Int, enc: Byte): String {
        // An empty or inverted range gives an empty string instead of reaching copyOfRange.
        if (from >= to) return ""
        val s = b.copyOfRange(from, to)
        return when (enc.toInt()) {
            1 -> TextDecode.auto(s).trimEnd('\u0000')                  // UTF-16 BOM
            2 -> String(s, Charsets.UTF_16BE).trimEnd('\u0000')
            3 -> String(s, Charsets.UTF_8).trimEnd('\u0000')
            else -> TextDecode.auto(s).trimEnd('\u0000')               // ISO-8859-1
        }
    }

    // ---- WAV/AIFF: walk the chunk list to the ID3 chunk --------------------
    private fun chunks(ch: FileChannel, startOff: Long, littleEndian: Boolean): String? {
        val size = ch.size()
        var p = startOff
        // Each chunk starts with an 8-byte header: a 4-character ID and a 32-bit length.
        while (p + 8 <= size) {
            val h = readAt(ch, p, 8) ?: return null
            val type = String(h, 0, 4, Charsets.US_ASCII)
            val len = if (littleEndian) le32(h, 4) else be32(h, 4).toLong()
            // Both "id3 " and "ID3 " select the tag that starts right after the chunk header.
            if (type.equals("id3 ", true) || type == "ID3 ")
                return id3(ch, p + 8)
            // le32 is unsigned but be32 is signed, so a big-endian length with its top bit set is
            // negative and stops the walk.
            if (len < 0) return null
            // Chunk bodies are padded to even length, e.g. a 13-byte chunk takes 8 + 13 + 1 = 22
            // bytes.
            p += 8 + len + (len and 1)
        }
        return null
    }

    // ---- io helpers ---------------------------------------------------------
    private fun readAt(ch: FileChannel, offset: Long, len: Int): ByteArray? {
        if (len < 0 || offset < 0) return null
        val buf = ByteBuffer.allocate(len)
        var pos = offset
        while (buf.hasRemaining()) {
            // A positional read may return fewer bytes than asked, so this loops; end of file or a
            // zero-byte read gives null, never a partial array.
            val n = ch.read(buf, pos)
            if (n <= 0) return null
            pos += n
        }
        return buf.array()
    }

    private fun ByteArray.startsWith(s: String): Boolean {
        if (size < s.length) return false
        for (i in s.indices) if (this[i] != s[i].code.toByte()) return false
        return true
    }

    /**
     * Each byte carries 7 bits, e.g. 00 00 02 01 gives 2 * 128 + 1 = 257.
     */
    private fun syncsafe(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or
            ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)

    /**
     * The result is a signed Int, so a top byte of 0x80 or more gives a negative value.
     */
    private fun be32(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    /**
     * Masking each byte before shifting keeps the Long unsigned.
     */
    private fun le32(b: ByteArray, o: Int): Long =
        (b[o].toLong() and 0xFF) or ((b[o + 1].toLong() and 0xFF) shl 8) or
            ((b[o + 2].toLong() and 0xFF) shl 16) or ((b[o + 3].toLong() and 0xFF) shl 24)

    /**
     * The low 32 bits come first and the high half is shifted up by 32.
     */
    private fun le64(b: ByteArray): Long = le32(b, 0) or (le32(b, 4) shl 32)

    /** Undo ID3 unsynchronisation: remove the 0x00 after every 0xFF. */
    private fun unsync(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size)
        var i = 0
        while (i < b.size) {
            out.write(b[i].toInt())
            // Only a zero directly after 0xFF is dropped, e.g. FF 00 E0 becomes FF E0, and a lone
            // trailing FF is kept.
            if (b[i] == 0xFF.toByte() && i + 1 < b.size && b[i + 1] == 0.toByte()) i++
            i++
        }
        return out.toByteArray()
    }
}
