package com.mellemex.player

import com.mellemex.player.model.Bookmark

class MainActivity_bookmarkMenu_1_2(
    private val activity: MainActivity,
    private val bm: Bookmark
) : Function0<Unit> {
    public override operator fun invoke() {
        val service = activity.service
        // Overwrites the bookmark; ignored while no service is bound.
        if (service != null) service.overwriteBookmark(bm.id)
    }
}
