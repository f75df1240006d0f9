package com.mellemex.player

import android.widget.SeekBar

class MainActivity_ChipUi_4(
    private val chipUi: MainActivity.ChipUi,
    private val activity: MainActivity
) : Any(), SeekBar.OnSeekBarChangeListener {
    public override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is read as thousandths of the duration: 500 of a 240000 ms track shows 120000
        // ms.
        if (fromUser) chipUi.pos.txt = MainActivity.fmt((chipUi.snap?.durationMs ?: 0L) * progress / 1000)
    }

    public override fun onStartTrackingTouch(sb: SeekBar) {
        chipUi.isDragging = true
    }

    public override fun onStopTrackingTouch(sb: SeekBar) {
        chipUi.isDragging = false
        val snap = chipUi.snap
        if (snap != null) {
            val dur = snap.durationMs
            // The seek is sent once, on release, and is skipped without a snapshot.
            activity.service?.seek(chipUi.index, dur * sb.progress / 1000)
        }
    }
}
