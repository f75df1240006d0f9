/*
 * Asks the bound service to delete the given bookmark by id, and does nothing while unbound.
 */
package com.mellemex.player

import com.mellemex.player.model.Bookmark

class DeleteBookmarkAction(
    private val activity: MainActivity,
    private val bm: Bookmark
) : () -> Unit {
    override fun invoke() {
        activity.service?.deleteBookmark(bm.id)
    }
}
