package com.mellemex.player

class ClearQueueAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // Segment 0 clears the bookmark queue, any other value clears the file queue.
        if (activity.segment == 0) activity.service?.clearBookmarkQueue()
        else activity.service?.clearFileQueue()
    }
}
