package com.mellemex.player

import com.mellemex.player.model.Bookmark

class RenameBookmarkAction(
    private val activity: MainActivity,
    private val bm: Bookmark
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Renames to the entered text; ignored while no service is bound.
        activity.service?.renameBookmark(bm.id, it)
    }
}
