/*
 * Swaps mapped entries for their relinked FileRef, keeping the original lyrics; unmapped URIs
 * yield null.
 */
package com.mellemex.player

import com.mellemex.player.model.FileRef

/** 把命中映射表的条目换成新路径，保留原有歌词 */
class RelinkRemap(private val map: HashMap<String, FileRef>) : (FileRef) -> FileRef? {
    override fun invoke(it: FileRef): FileRef? = map[it.uri]?.copy(lrc = it.lrc)
}
