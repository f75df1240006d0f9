package com.mellemex.player.lyrics

/**
 * Which lyric languages are shown.
 */
enum class LyricMode { BOTH, ZH, EN }
