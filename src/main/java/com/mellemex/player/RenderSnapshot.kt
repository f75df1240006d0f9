package com.mellemex.player

class RenderSnapshot(
    private val activity: MainActivity
) : (EngineSnapshot) -> Unit {
    override fun invoke(it: EngineSnapshot) {
        // Redraws the activity for every snapshot the service delivers.
        activity.render(it)
    }
}
