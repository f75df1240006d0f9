/*
 * Saves the current combination as a new bookmark and makes it the current bookmark.
 */
package com.mellemex.player

import com.mellemex.player.model.Bookmark

/** 保存当前组合为书签；书签名留空则用组合名 */
class SaveBookmarkAction(private val name: String, private val service: PlaybackService) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name falls back to comboName().
        val bm = Bookmark(Bookmark.newId(), name.ifBlank { service.comboName() }, service.lib.current)
        service.lib = service.lib.copy(bookmarks = service.lib.bookmarks + bm, currentBookmarkId = bm.id)
        service.toast(service.getString(R.string.toast_bookmark_saved, bm.name))
        service.changed()
    }
}
