/*
 * Wraps a native audio engine over JNI: each instance creates one native handle and passes it to
 * every call, and most calls also take a deck index. Results come back either as a tab-separated
 * string or as a long array, and are parsed into the three data classes. The native library is
 * loaded when the companion object initializes.
 */
package com.mellemex.player.audio

/** 原生音频引擎的 JNI 外观。每个实例持有一个原生引擎句柄。 */
class NativeEngine {
    /**
     * Set from nCreate when the instance is built, and reset to 0 by release().
     */
    private var handle = nCreate()

    data class LoadResult(
        val ok: Boolean, val error: String = "", val codec: String = "",
        val sampleRate: Int = 0, val sourceRate: Int = 0, val bits: Int = 0,
        val channels: Int = 0, val durationMs: Long = 0, val lossless: Boolean = false,
    )

    data class DeckState(
        val loaded: Boolean, val playing: Boolean, val ended: Boolean, val looping: Boolean,
        val positionMs: Long, val durationMs: Long, val underruns: Long,
    )

    data class OutputState(
        val sampleRate: Int, val framesPerBurst: Int, val bufferFrames: Int, val running: Boolean,
        val limiterHits: Int, val xruns: Int, val mode: String, val error: String,
    )

    /** 加载已打开的文件描述符。成功时含解码信息，失败时含错误。 */
    fun load(deck: Int, fd: Int): LoadResult {
        // Field 0 is empty on success; otherwise field 1 holds the error. On success, fields 1–7
        // are codec, output rate, source rate, bits, channels, duration in ms and the lossless
        // flag. For example, "\tFLAC\t48000\t44100\t24\t2\t180000\t1" gives ok, sourceRate 44100
        // and lossless true.
        val r = nLoad(handle, deck, fd).split('\t')
        // getOrElse turns a failure with no message field into "unknown".
        if (r[0] != "") return LoadResult(ok = false, error = r.getOrElse(1) { "unknown" })
        return LoadResult(
            ok = true, codec = r[1], sampleRate = r[2].toInt(), sourceRate = r[3].toInt(),
            bits = r[4].toInt(), channels = r[5].toInt(), durationMs = r[6].toLong(), lossless = r[7] == "1",
        )
    }

    fun unload(deck: Int) = nUnload(handle, deck)
    fun play(deck: Int) = nPlay(handle, deck)
    fun pause(deck: Int) = nPause(handle, deck)
    fun seek(deck: Int, ms: Long) = nSeek(handle, deck, ms)
    fun setGainDb(deck: Int, db: Double) = nSetGainDb(handle, deck, db)
    fun setBalance(deck: Int, b: Double) = nSetBalance(handle, deck, b)
    fun setLoop(deck: Int, loop: Boolean) = nSetLoop(handle, deck, loop)
    fun tick() = nTick(handle)

    /** 输出模式：true 为标准模式（传 1），否则传 0。 */
    fun setOutputMode(standard: Boolean) = nSetOutputMode(handle, if (standard) 1 else 0)

    fun deckState(deck: Int): DeckState {
        val s = nDeckStatus(handle, deck)
        // Slots 0–3 are flags, where any nonzero value means true; slots 4–6 are position,
        // duration and underrun count.
        return DeckState(s[0] != 0L, s[1] != 0L, s[2] != 0L, s[3] != 0L, s[4], s[5], s[6])
    }

    fun outputState(): OutputState {
        // Field 3 is "1" when running. Field 7, the error, may be absent and then defaults to
        // empty.
        val f = nOutputStatus(handle).split('\t')
        return OutputState(
            f[0].toInt(), f[1].toInt(), f[2].toInt(), f[3] == "1",
            f[4].toInt(), f[5].toInt(), f[6], f.getOrElse(7) { "" },
        )
    }

    /**
     * A second call sees a zero handle and does nothing, so nDestroy runs once.
     */
    fun release() { if (handle != 0L) { nDestroy(handle); handle = 0L } }

    companion object {
        /**
         * This runs before the first external call, including nCreate in the constructor.
         */
        init { System.loadLibrary("zxaudio") }

        @JvmStatic private external fun nCreate(): Long
        @JvmStatic private external fun nDestroy(h: Long)
        @JvmStatic private external fun nLoad(h: Long, deck: Int, fd: Int): String
        @JvmStatic private external fun nUnload(h: Long, deck: Int)
        @JvmStatic private external fun nPlay(h: Long, deck: Int)
        @JvmStatic private external fun nPause(h: Long, deck: Int)
        @JvmStatic private external fun nSeek(h: Long, deck: Int, ms: Long)
        @JvmStatic private external fun nSetGainDb(h: Long, deck: Int, db: Double)
        @JvmStatic private external fun nSetBalance(h: Long, deck: Int, b: Double)
        @JvmStatic private external fun nSetLoop(h: Long, deck: Int, loop: Boolean)
        @JvmStatic private external fun nTick(h: Long)
        @JvmStatic private external fun nSetOutputMode(h: Long, mode: Int)
        @JvmStatic private external fun nDeckStatus(h: Long, deck: Int): LongArray
        @JvmStatic private external fun nOutputStatus(h: Long): String
    }
}
