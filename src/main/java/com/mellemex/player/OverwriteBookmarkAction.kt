package com.mellemex.player

import com.mellemex.player.model.Bookmark

class OverwriteBookmarkAction(
    private val activity: MainActivity,
    private val bm: Bookmark
) : () -> Unit {
    override fun invoke() {
        // Overwrites the bookmark; ignored while no service is bound.
        activity.service?.overwriteBookmark(bm.id)
    }
}
