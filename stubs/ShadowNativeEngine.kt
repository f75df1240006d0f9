// Stand-in for the native audio engine zxaudio, for Robolectric; it makes no sound.
package com.mellemex.stubs

import com.mellemex.player.audio.NativeEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.RandomAccessFile

/**
 * Stand-in for the native engine `zxaudio` (a decoder, mixer and audio device): a Robolectric
 * shadow of [NativeEngine]'s natives. It reads the real header of WAV and FLAC files, keeps each
 * deck's play/pause/position on the monotonic clock, loop, gain, balance and end, and the output
 * status. No sound is made.
 */
@Implements(NativeEngine::class)
class ShadowNativeEngine {
    private class Deck {
        var loaded = false; var playing = false; var ended = false; var loop = false
        var posMs = 0L; var since = 0L; var durMs = 0L; var rate = 0
        var gainDb = 0.0; var balance = 0.0

        fun update() {
            if (!playing) return
            val now = System.nanoTime()
            posMs += (now - since) / 1_000_000; since = now - (now - since) % 1_000_000
            if (posMs < durMs) return
            if (loop && durMs > 0) posMs %= durMs else { posMs = durMs; playing = false; ended = true }
        }
    }

    private class Engine { val decks = arrayOf(Deck(), Deck()); var standard = false }

    companion object {
        private val engines = HashMap<Long, Engine>()
        private var lastHandle = 0L
        private fun deck(h: Long, d: Int) = engines.getValue(h).decks[d].also { it.update() }

        @JvmStatic @Implementation fun nCreate(): Long = (++lastHandle).also { engines[it] = Engine() }
        @JvmStatic @Implementation fun nDestroy(h: Long) { engines.remove(h) }

        @JvmStatic @Implementation fun nLoad(h: Long, deck: Int, fd: Int): String {
            val d = deck(h, deck)
            d.loaded = false; d.playing = false; d.ended = false; d.posMs = 0
            val info = try { RandomAccessFile(File("/proc/self/fd/$fd"), "r").use { probe(it) } } catch (e: java.io.IOException) { listOf("io") }
            if (info.size == 1) return "err\t" + info[0]
            d.loaded = true; d.rate = info[1].toInt(); d.durMs = info[5].toLong()
            return "\t" + info.joinToString("\t")
        }

        @JvmStatic @Implementation fun nUnload(h: Long, deck: Int) { engines.getValue(h).decks[deck] = Deck() }
        @JvmStatic @Implementation fun nPlay(h: Long, deck: Int) {
            val d = deck(h, deck)
            if (!d.loaded || d.playing) return
            if (d.ended) { d.posMs = 0; d.ended = false }
            d.playing = true; d.since = System.nanoTime()
        }
        @JvmStatic @Implementation fun nPause(h: Long, deck: Int) { deck(h, deck).playing = false }
        @JvmStatic @Implementation fun nSeek(h: Long, deck: Int, ms: Long) {
            val d = deck(h, deck)
            d.posMs = ms.coerceIn(0, d.durMs); d.ended = false; d.since = System.nanoTime()
        }
        @JvmStatic @Implementation fun nSetGainDb(h: Long, deck: Int, db: Double) { deck(h, deck).gainDb = db }
        @JvmStatic @Implementation fun nSetBalance(h: Long, deck: Int, b: Double) { deck(h, deck).balance = b }
        @JvmStatic @Implementation fun nSetLoop(h: Long, deck: Int, loop: Boolean) { deck(h, deck).loop = loop }
        @JvmStatic @Implementation fun nTick(h: Long) { engines.getValue(h).decks.forEach { it.update() } }
        @JvmStatic @Implementation fun nSetOutputMode(h: Long, mode: Int) { engines.getValue(h).standard = mode == 1 }

        @JvmStatic @Implementation fun nDeckStatus(h: Long, deck: Int): LongArray {
            val d = deck(h, deck)
            fun b(v: Boolean) = if (v) 1L else 0L
            return longArrayOf(b(d.loaded), b(d.playing), b(d.ended), b(d.loop), d.posMs, d.durMs, 0)
        }

        /** Standard mode runs at 48 kHz; power mode follows the first loaded deck's rate. */
        @JvmStatic @Implementation fun nOutputStatus(h: Long): String {
            val e = engines.getValue(h)
            e.decks.forEach { it.update() }
            val rate = if (e.standard) 48000 else e.decks.firstOrNull { it.loaded }?.rate ?: 48000
            val running = if (e.decks.any { it.playing }) 1 else 0
            return "$rate\t192\t768\t$running\t0\t0\t${if (e.standard) "standard" else "power"}\t"
        }

        /** codec, rate, source rate, bits, channels, duration ms, lossless, or an error code alone. */
        private fun probe(f: RandomAccessFile): List<String> {
            val head = ByteArray(12).also { if (f.length() >= 12) f.readFully(it) }
            fun tag(b: ByteArray, at: Int) = String(b, at, 4, Charsets.ISO_8859_1)
            if (tag(head, 0) == "RIFF" && tag(head, 8) == "WAVE") {
                var p = 12L; var fmt: ByteArray? = null; var data = -1L
                while (p + 8 <= f.length() && (fmt == null || data < 0)) {
                    val ch = ByteArray(8); f.seek(p); f.readFully(ch)
                    val len = le(ch, 4, 4)
                    if (tag(ch, 0) == "fmt " && len >= 16) fmt = ByteArray(16).also { f.readFully(it) }
                    if (tag(ch, 0) == "data") data = minOf(len, f.length() - p - 8)
                    p += 8 + len + (len and 1)
                }
                val m = fmt ?: return listOf("corrupt:no fmt chunk")
                if (data < 0) return listOf("corrupt:no data chunk")
                val ch = le(m, 2, 2).toInt(); val rate = le(m, 4, 4).toInt(); val bits = le(m, 14, 2).toInt()
                val byteRate = le(m, 8, 4)
                if (ch <= 0 || rate <= 0 || byteRate <= 0) return listOf("bad_format")
                return listOf("WAV", "$rate", "$rate", "$bits", "$ch", "${data * 1000 / byteRate}", "1")
            }
            var start = 0L
            if (head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte()) {
                val h = ByteArray(10); f.seek(0); f.readFully(h)
                val size = (0 until 4).fold(0L) { a, i -> (a shl 7) or (h[6 + i].toLong() and 0x7F) }
                start = 10 + size + if (h[5].toInt() and 0x10 != 0) 10 else 0
            }
            val magic = ByteArray(4); f.seek(start)
            if (start + 42 > f.length()) return listOf("unknown_format")
            f.readFully(magic)
            if (String(magic, Charsets.ISO_8859_1) != "fLaC") return listOf("unknown_format")
            val block = ByteArray(38); f.readFully(block)
            if (block[0].toInt() and 0x7F != 0) return listOf("corrupt:no STREAMINFO")
            val s = block.copyOfRange(4, 38)
            val rate = ((s[10].toInt() and 0xFF) shl 12) or ((s[11].toInt() and 0xFF) shl 4) or ((s[12].toInt() and 0xF0) shr 4)
            val ch = ((s[12].toInt() and 0x0E) shr 1) + 1
            val bits = (((s[12].toInt() and 0x01) shl 4) or ((s[13].toInt() and 0xF0) shr 4)) + 1
            val total = ((s[13].toLong() and 0x0F) shl 32) or be(s, 14, 4)
            if (rate <= 0) return listOf("bad_rate")
            return listOf("FLAC", "$rate", "$rate", "$bits", "$ch", "${total * 1000 / rate}", "1")
        }

        private fun le(b: ByteArray, at: Int, n: Int) = (n - 1 downTo 0).fold(0L) { a, i -> (a shl 8) or (b[at + i].toLong() and 0xFF) }
        private fun be(b: ByteArray, at: Int, n: Int) = (0 until n).fold(0L) { a, i -> (a shl 8) or (b[at + i].toLong() and 0xFF) }
    }
}
