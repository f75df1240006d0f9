package com.mellemex.player

import android.widget.SeekBar

class MainActivity_seekListener_1(
    private val onChange: Function1<Int, Unit>,
    private val onDrag: Function1<Boolean, Unit>
) : Any(), SeekBar.OnSeekBarChangeListener {
    public override fun onProgressChanged(sb: SeekBar, i: Int, fromUser: Boolean) {
        // Only user changes are forwarded, so setting progress from code does not echo back.
        if (fromUser) onChange.invoke(i)
    }

    /**
     * onDrag gets true here and false on release, bracketing the drag.
     */
    public override fun onStartTrackingTouch(sb: SeekBar) {
        onDrag.invoke(true)
    }

    public override fun onStopTrackingTouch(sb: SeekBar) {
        onDrag.invoke(false)
    }
}
