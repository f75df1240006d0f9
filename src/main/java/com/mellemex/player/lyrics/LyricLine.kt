package com.mellemex.player.lyrics

/**
 * One line of lyrics: a timestamp plus one or more texts.
 *
 * timeMs = -1 means untimed — a plain-text lyric line.
 */
data class LyricLine(val timeMs: Long, val texts: List<String>)
