/*
 * Turns engine values into user-facing text from Android string resources. The repeat and
 * lyric-mode labels come from enum values. The lyric-source and output-mode labels come from plain
 * string codes. Engine error reasons come as "code:detail" text; each one gets a localized
 * sentence, and some sentences include the detail.
 */
package com.mellemex.player

import android.content.Context
import com.mellemex.player.lyrics.LyricMode
import com.mellemex.player.model.Repeat

/** Resource-backed labels. */
object Labels {
    fun repeat(c: Context, r: Repeat): String = c.getString(when (r) {
        Repeat.OFF -> R.string.repeat_off; Repeat.ALL -> R.string.repeat_all; Repeat.ONE -> R.string.repeat_one
    })

    fun lyricMode(c: Context, m: LyricMode): String = c.getString(when (m) {
        LyricMode.BOTH -> R.string.lyric_mode_both
        // The ZH and EN modes use the cjk and latin string resources.
        LyricMode.ZH -> R.string.lyric_mode_cjk
        LyricMode.EN -> R.string.lyric_mode_latin
    })

    /**
     * Only "lrc" and "embedded" are localized; any other source string is shown unchanged.
     */
    fun lyricSource(c: Context, src: String): String = when (src) {
        "lrc" -> c.getString(R.string.lyrics_src_lrc)
        "embedded" -> c.getString(R.string.lyrics_src_embedded)
        else -> src
    }

    /**
     * Any code other than "standard", including an empty one, gets the power label.
     */
    fun outputMode(c: Context, code: String): String =
        c.getString(if (code == "standard") R.string.out_mode_standard else R.string.out_mode_power)

    /** Native/engine reasons arrive as `code:detail`. Known codes map to a
     *  localized sentence (some with the detail); unknown codes are shown
     *  with the raw text. */
    fun nativeError(c: Context, raw: String): String {
        if (raw.isEmpty()) return ""
        // Splits at the first colon: "output_open:busy" gives code "output_open" and detail
        // "busy". Text without a colon becomes the whole code with an empty detail.
        val code = raw.substringBefore(':'); val d = raw.substringAfter(':', "")
        // An unknown code shows the full raw text, not just the code part.
        return when (code) {
            "output_open" -> c.getString(R.string.err_output_open, d)
            "output_start" -> c.getString(R.string.err_output_start, d)
            "no_audio_track" -> c.getString(R.string.err_no_audio_track)
            "no_decoder" -> c.getString(R.string.err_no_decoder, d)
            "corrupt" -> c.getString(R.string.err_corrupt, d)
            "unsupported" -> c.getString(R.string.err_unsupported, d)
            "bad_format" -> c.getString(R.string.err_bad_format)
            "unknown_format" -> c.getString(R.string.err_unknown_format)
            "bad_rate" -> c.getString(R.string.err_bad_rate)
            "rate_ratio" -> c.getString(R.string.err_rate_ratio, d)
            "aaudio_unavailable" -> c.getString(R.string.err_aaudio)
            "io" -> c.getString(R.string.err_io)
            else -> c.getString(R.string.err_unknown, raw)
        }
    }
}
