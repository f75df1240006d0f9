/*
 * Drives one playback slot of a shared native engine; every engine call passes `index`, so slots
 * share the engine but keep their own state. `apply()` compares an incoming `SlotConfig` with the
 * loaded URI and the previous lyrics source. It then reloads the file or only the lyrics, and
 * pushes gain, balance and loop. `load()` hands a content-URI descriptor to the engine and on
 * success fills `info`, tags and lyrics; on failure it unloads and keeps a displayable error.
 * `snapshot()` combines this cached state with a polled `DeckState` into display strings and the
 * bit-perfect flag.
 */
package com.mellemex.player

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import com.mellemex.player.audio.NativeEngine
import com.mellemex.player.lyrics.EmbeddedLyrics
import com.mellemex.player.lyrics.LrcParser
import com.mellemex.player.lyrics.Lyrics
import com.mellemex.player.lyrics.TextDecode
import com.mellemex.player.model.FileRef
import com.mellemex.player.model.SlotConfig
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * 单个播放槽的全部控制逻辑：
 * 文件加载/重载、配置下发到引擎、播放控制、格式字符串与比特完美徽章。
 */
class SlotController(
    private val ctx: Context,
    private val engine: NativeEngine,
    val index: Int
) {
    /**
     * Non-null only after a successful `load()`; `play()`, `loaded` and the format lines in
     * `snapshot()` depend on it.
     */
    private var info: NativeEngine.LoadResult? = null
    /**
     * Set before the load is attempted, so it holds the URI even when loading failed.
     */
    private var loadedUri: String? = null
    private var lyrics: Lyrics? = null

    var config: SlotConfig = SlotConfig()
        private set

    private var title: String = ""
    private var artist: String = ""
    private var error: String = ""

    /** 临时关闭循环，不改用户配置 */
    var forceNoLoop: Boolean = false
        set(v) {
            // The engine is updated at once, combining this flag with the configured loop.
            field = v
            engine.setLoop(index, effectiveLoop())
        }

    fun effectiveLoop(): Boolean = config.loop && !forceNoLoop

    /** 应用新配置：按需重载文件，下发增益/平衡/循环 */
    fun apply(c: SlotConfig) {
        // A failed load leaves `info` null, so each later `apply()` with the same file retries it;
        // a null file whose URI was already null skips loading.
        val needLoad = c.file?.uri != loadedUri || (c.file != null && info == null)
        // Must be computed before `config` is replaced, since it compares against the previous
        // lyrics URI.
        val needLrc = c.file?.lrc?.uri != config.file?.lrc?.uri
        // Assigned before `load()` because `load()` reads `config.file`.
        config = c
        val file = c.file
        if (needLoad) {
            load()
        } else if (needLrc && file != null) {
            lyrics = loadLyrics(file)
        }
        engine.setGainDb(index, nativeDb(c.gainDb))
        engine.setBalance(index, c.balance)
        engine.setLoop(index, effectiveLoop())
        // Disabling pauses the slot, but enabling does not resume playback.
        if (!c.enabled) engine.pause(index)
    }

    private fun load() {
        val f = config.file
        // Every cached field is cleared first, so a failed or empty load leaves no stale tags,
        // lyrics or error behind.
        info = null
        lyrics = null
        error = ""
        title = ""
        artist = ""
        loadedUri = f?.uri
        if (f == null) {
            engine.unload(index)
            return
        }
        Log.i(TAG, "slot$index load ${f.name}")
        val r = try {
            val pfd = ctx.contentResolver.openFileDescriptor(Uri.parse(f.uri), "r")
            // `use` closes the descriptor once `engine.load` returns.
            if (pfd != null) pfd.use { engine.load(index, it.fd) }
            else NativeEngine.LoadResult(false, "io")
        } catch (e: SecurityException) {
            // The leading "@" marks already-localized text, as opposed to an engine error code.
            NativeEngine.LoadResult(false, "@" + ctx.getString(R.string.err_no_permission))
        } catch (e: Exception) {
            val msg = if (e is FileNotFoundException) ctx.getString(R.string.err_not_found)
            else e.message ?: e.javaClass.simpleName
            NativeEngine.LoadResult(false, "@$msg")
        }
        if (!r.ok) {
            // Unloaded here too, so the engine holds no earlier file for this slot after a
            // failure.
            engine.unload(index)
            // "@" 前缀表示已是可直接显示的文本（其余为引擎错误码）
            error = if (r.error.startsWith("@")) r.error.substring(1)
            else Labels.nativeError(ctx, r.error)
            return
        }
        info = r
        readTags(f)
        lyrics = loadLyrics(f)
    }

    fun play() {
        if (config.enabled && info != null) engine.play(index)
    }

    fun pause() = engine.pause(index)

    fun seek(ms: Long) = engine.seek(index, ms)

    fun state(): NativeEngine.DeckState = engine.deckState(index)

    // ───── 歌词：伴随 .lrc（SAF）→ 嵌入歌词 ─────
    private fun loadLyrics(f: FileRef): Lyrics? {
        // A companion `.lrc` is tried first, only if it is under 4 MiB; a read error or
        // unparseable text falls through to embedded lyrics.
        f.lrc?.let {
            try {
                val bytes = ctx.contentResolver.openInputStream(Uri.parse(it.uri))?.use { s -> s.readBytes() }
                if (bytes != null && bytes.size < 4 * 1024 * 1024) {
                    // `return l` leaves `loadLyrics` itself, because `let` is inline.
                    LrcParser.parse(TextDecode.auto(bytes), "lrc")?.let { l -> return l }
                }
            } catch (e: Exception) { Log.w(TAG, "lrc read failed: ${e.message}") }
        }
        try {
            // Embedded lyrics are read from a fresh descriptor, and any failure yields null.
            ctx.contentResolver.openFileDescriptor(Uri.parse(f.uri), "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).channel.use { ch ->
                    EmbeddedLyrics.read(ch)?.let { text -> LrcParser.parse(text, "embedded")?.let { return it } }
                }
            }
        } catch (_: Exception) { /* 忽略 */ }
        return null
    }

    // ───── 元数据（标题；艺术家 · 专辑）─────
    private fun readTags(f: FileRef) {
        // Falls back to the file name without its extension, e.g. "song.flac" becomes "song".
        title = f.name.substringBeforeLast('.')
        artist = ""
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, Uri.parse(f.uri))
            val t = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            if (!t.isNullOrBlank()) title = t
            // Blank or missing parts are dropped, e.g. artist "A" and album "B" give "A · B", and
            // artist only gives "A".
            artist = listOfNotNull(
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
            ).filter { it.isNotBlank() }.joinToString(" · ")
        } catch (_: Exception) { /* 忽略 */ } finally { mmr.release() }
    }

    /** 组装槽位快照 */
    fun snapshot(st: NativeEngine.DeckState, outRate: Int, otherPlaying: Boolean): SlotSnapshot {
        val r = info
        var fmtBase = ""
        var pathText = ""
        var bitPerfect = false
        if (r != null) {
            // DSD is shown as 1 bit with its rate in MHz, e.g. 2822400 gives "2.8224 MHz".
            val dsd = r.codec.startsWith("DSD")
            val bits = if (dsd) "1bit" else "${r.bits}bit"
            val rate = if (dsd) "%.4f MHz".format(r.sourceRate / 1e6) else khz(r.sourceRate)
            fmtBase = "${r.codec} · $bits · $rate · " +
                ctx.getString(if (r.lossless) R.string.fmt_lossless else R.string.fmt_lossy)
            // An output rate of zero or less produces no path line.
            if (outRate <= 0) {
                pathText = ""
            } else if (dsd) {
                pathText = "DSD→PCM ${khz(r.sampleRate)}" +
                    if (r.sampleRate != outRate) " → ${khz(outRate)}" else ""
            } else if (r.sampleRate == outRate) {
                // Direct only when gain and balance are exactly zero.
                val direct = config.gainDb == 0.0 && config.balance == 0.0
                // Bit-perfect also needs matching rates, lossless source, 1 to 24 bits and no
                // other slot playing.
                bitPerfect = r.lossless && r.bits in 1..24 && direct && !otherPlaying
                pathText = when {
                    !direct -> ctx.getString(R.string.path_direct_gain, khz(outRate))
                    bitPerfect -> ctx.getString(R.string.path_bitperfect, khz(outRate))
                    else -> ctx.getString(R.string.path_direct, khz(outRate))
                }
            } else {
                pathText = ctx.getString(R.string.path_resample, khz(r.sampleRate), khz(outRate))
            }
            // Appended whenever another slot is playing and this one is too.
            if (otherPlaying && st.playing) pathText += ctx.getString(R.string.path_mix)
        }
        // The engine's duration is preferred when positive, otherwise the load result's.
        val durMs = when {
            st.durationMs > 0 -> st.durationMs
            r != null -> r.durationMs
            else -> 0L
        }
        return SlotSnapshot(
            index = index,
            hasFile = config.file != null,
            fileName = config.file?.name ?: "",
            title = displayName ?: "",
            artist = artist,
            formatLine = fmtBase,
            pathLine = pathText,
            bitPerfect = bitPerfect,
            enabled = config.enabled,
            playing = st.playing,
            ended = st.ended,
            positionMs = st.positionMs,
            durationMs = durMs,
            gainDb = config.gainDb,
            balance = config.balance,
            loop = config.loop,
            error = error,
            lyrics = lyrics,
        )
    }

    /**
     * Null when no file is configured; otherwise the tag title, or the file name without its
     * extension.
     */
    val displayName: String?
        get() = config.file?.let { if (title.isEmpty()) it.name.substringBeforeLast('.') else title }

    val loaded: Boolean get() = info != null

    // -60 dB 及以下按静音处理（下发 -100）
    private fun nativeDb(db: Double): Double = if (db <= -60.0) -100.0 else db

    companion object {
        const val TAG = "MelleMex"
        /**
         * Whole kilohertz print without decimals, e.g. 48000 gives "48 kHz" and 44100 gives "44.1
         * kHz".
         */
        fun khz(rate: Int): String =
            if (rate % 1000 == 0) "${rate / 1000} kHz" else "%.1f kHz".format(rate / 1000.0)
    }
}
