/*
 * Matches list entries by URI against one file and returns its replacement with lyrics attached.
 */
package com.mellemex.player

import com.mellemex.player.model.FileRef

/** 给列表中指定 URI 的文件挂上歌词，其他条目返回 null */
class AttachLrcMatch(private val f: FileRef, private val withLrc: FileRef) : (FileRef) -> FileRef? {
    /**
     * Only an exact URI match returns withLrc; every other entry yields null.
     */
    override fun invoke(it: FileRef): FileRef? = if (it.uri == f.uri) withLrc else null
}
