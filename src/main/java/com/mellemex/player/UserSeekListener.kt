package com.mellemex.player

import android.widget.SeekBar

class UserSeekListener(
    private val onChange: (Int) -> Unit,
    private val onDrag: (Boolean) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, i: Int, fromUser: Boolean) {
        // Only user changes are forwarded, so setting progress from code does not echo back.
        if (fromUser) onChange(i)
    }

    /**
     * onDrag gets true here and false on release, bracketing the drag.
     */
    override fun onStartTrackingTouch(sb: SeekBar) {
        onDrag(true)
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        onDrag(false)
    }
}
