package com.mellemex.player

class MainActivity_bindViews_29_1(
    private val activity: MainActivity
) : Function0<Unit> {
    public override operator fun invoke() {
        // Segment 0 clears the bookmark queue, any other value clears the file queue.
        if (activity.segment == 0) {
            val service = activity.service
            if (service != null) service.clearBookmarkQueue()
        }
        else {
            val service = activity.service
            if (service != null) service.clearFileQueue()
        }
    }
}
