package com.mellemex.player

import com.mellemex.player.lyrics.Lyrics

/** 一路播放器的快照。 */
data class SlotSnapshot(
    val index: Int,
    val hasFile: Boolean,
    val fileName: String,
    val title: String,
    val artist: String,
    val formatLine: String,
    val pathLine: String,
    val bitPerfect: Boolean,
    val enabled: Boolean,
    val playing: Boolean,
    val ended: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val gainDb: Double,
    val balance: Double,
    val loop: Boolean,
    val error: String,
    /** 当前文件的歌词，可能为 null。 */
    val lyrics: Lyrics?,
)
