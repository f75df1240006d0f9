/*
 * Turns a drag on a deck card's seek bar into a time preview while dragging, and into one seek
 * call to the service on release.
 */
package com.mellemex.player

import android.widget.SeekBar

class DeckSeekListener(
    private val chipUi: MainActivity.ChipUi,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress counts thousandths of the duration, so 240000 ms at progress 500 shows 2:00.
        if (fromUser) chipUi.pos.txt = MainActivity.fmt((chipUi.snap?.durationMs ?: 0L) * progress / 1000)
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
        chipUi.isDragging = true
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        chipUi.isDragging = false
        val snap = chipUi.snap
        if (snap != null) {
            // A seek is sent only when a snapshot has already been drawn.
            activity.service?.seek(chipUi.index, snap.durationMs * sb.progress / 1000)
        }
    }
}
