package com.mellemex.player

import com.mellemex.player.model.Bookmark

class MainActivity_bookmarkMenu_1_1(
    private val activity: MainActivity,
    private val bm: Bookmark
) : Function1<String, Unit> {
    public override operator fun invoke(it: String) {
        val service = activity.service
        // Renames to the entered text; ignored while no service is bound.
        if (service != null) service.renameBookmark(bm.id, it)
    }
}
