package com.mellemex.player.lyrics

/** Parsed lyrics: [synced] lines carry times, [source] tells where they came from ("lrc", "embedded"). */
data class Lyrics(val lines: List<LyricLine>, val synced: Boolean, val source: String) {
    val isBilingual: Boolean get() = lines.any { it.texts.size > 1 }

    /** The last line whose time has come, -1 before the first (and for unsynced lyrics). */
    fun indexAt(posMs: Long): Int = if (!synced) -1 else lines.indexOfLast { it.timeMs <= posMs }
}
