package com.mellemex.player.lyrics

/** Picks a line's texts for a [LyricMode]. */
object LyricText {
    fun pick(line: LyricLine, mode: LyricMode): List<String> = when (mode) {
        LyricMode.BOTH -> line.texts
        LyricMode.ZH -> line.texts.filter { hasHan(it) }
        LyricMode.EN -> line.texts.filterNot { hasHan(it) }
    }

    fun hasHan(text: String): Boolean =
        text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }
}
