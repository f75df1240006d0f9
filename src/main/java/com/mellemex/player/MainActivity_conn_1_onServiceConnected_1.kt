package com.mellemex.player

class MainActivity_conn_1_onServiceConnected_1(
    private val activity: MainActivity
) : Function1<EngineSnapshot, Unit> {
    public override operator fun invoke(it: EngineSnapshot) {
        // Redraws the activity for every snapshot the service delivers.
        activity.render(it)
    }
}
