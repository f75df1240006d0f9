/*
 * MainActivity builds the dialog for one deck and then calls update with that deck's slot on every
 * snapshot while it is showing. update swaps in new lyrics by object identity and recomputes the
 * highlighted index, and the adapter redraws each row from lyrics, mode and current. Touches on
 * the list stamp lastTouch, which holds back auto-scroll for a few seconds. Header buttons cycle
 * the mode, ask for a lyrics file or close the dialog, and report through the callbacks. A tapped
 * synced line reports its timestamp through onSeek.
 */
package com.mellemex.player

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.mellemex.player.lyrics.LyricLine
import com.mellemex.player.lyrics.LyricMode
import com.mellemex.player.lyrics.LyricText
import com.mellemex.player.lyrics.Lyrics

/**
 * Lyrics dialog for one deck. When synced lyrics are available the current line is
 * highlighted and the view scrolls to it; "click a line to seek" works by calling
 * the supplied callback with the timestamp.
 */
class LyricsDialog(
    private val activity: Activity,
    val deck: Int,
    private val accent: Int,
    private val onSeek: (Long) -> Unit,
    private val onPickLrc: () -> Unit,
    private val onModeChange: (LyricMode) -> Unit
) : Dialog(activity, android.R.style.Theme_Material_NoActionBar) {

    /**
     * Replaced only inside update, and only when a different object arrives; the same step resets
     * current.
     */
    private var lyrics: Lyrics? = null
    /**
     * Starts at BOTH, and MainActivity calls setMode with the saved mode right after construction.
     */
    private var mode: LyricMode = LyricMode.BOTH
    private val textColor = activity.getColor(R.color.text)
    private val muted = activity.getColor(R.color.muted)

    private val title = TextView(activity).apply {
        setTextColor(textColor); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
    }
    private val source = TextView(activity).apply {
        setTextColor(muted); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    private val modeBtn = smallButton(Labels.lyricMode(activity, mode)) {
        // Steps to the next LyricMode and wraps from the last value back to the first, then
        // reports the mode and redraws the label and rows.
        mode = LyricMode.values()[(mode.ordinal + 1) % LyricMode.values().size]
        onModeChange(mode); applyMode()
    }
    private val empty = TextView(activity).apply {
        setTextColor(muted); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER; setPadding(dp(24), dp(48), dp(24), dp(48))
        text = context.getString(R.string.lyrics_none_long)
    }
    private val list = ListView(activity).apply {
        divider = null; isVerticalScrollBarEnabled = false
        setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN || ev.action == MotionEvent.ACTION_MOVE) lastTouch = SystemClock.uptimeMillis()
            false
        }
        // Seeks only for synced lyrics; the row position is the line index, because the list has
        // no headers.
        setOnItemClickListener { _, _, i, _ -> lyrics?.takeIf { it.synced }?.let { onSeek(it.lines[i].timeMs) } }
    }
    private val adapter = object : BaseAdapter() {
        // There are zero rows while lyrics is null, so the non-null assertions in getItem and
        // getView only run when lyrics exists.
        override fun getCount() = lyrics?.lines?.size ?: 0
        override fun getItem(position: Int): LyricLine = lyrics!!.lines[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when one is offered, and sets the layout attributes only on
            // new rows.
            val tv = (convertView as? TextView) ?: TextView(activity).apply {
                gravity = Gravity.CENTER
                setPadding(dp(20), dp(9), dp(20), dp(9))
                setLineSpacing(dp(2).toFloat(), 1f)
            }
            val line = lyrics!!.lines[position]
            // LyricText.pick chooses which texts of the line the mode shows; an empty pick becomes
            // a note symbol so the row is not blank.
            val parts = LyricText.pick(line, mode)
            tv.text = if (parts.isEmpty()) "♪" else parts.joinToString("\n")
            val cur = position == current
            // The current line is drawn in accent, bold and 19sp. Other lines are muted when
            // synced, and all lines use the normal text color when unsynced, since current stays
            // -1 then.
            tv.setTextColor(if (cur) accent else if (lyrics!!.synced) muted else textColor)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (cur) 19f else 16f)
            tv.typeface = if (cur) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            return tv
        }
    }

    /**
     * Index of the highlighted line, or -1 for none; only update changes it, and only for synced
     * lyrics.
     */
    private var current = -1
    /**
     * Uptime of the last touch on the list, in ms; 0 means no touch yet, so auto-scroll is allowed
     * at once.
     */
    private var lastTouch = 0L

    init {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(activity.getColor(R.color.bg))
        }

        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(10), dp(8), dp(6))
        }
        val badge = TextView(activity).apply {
            // deck must be 0 or 1 to index this two-letter string.
            text = "AB"[deck].toString()
            setTextColor(activity.getColor(R.color.bg)); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { cornerRadius = dp(6).toFloat(); setColor(accent) }
        }
        header.addView(badge, LinearLayout.LayoutParams(dp(26), dp(26)))
        val titles = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, dp(6), 0) }
        titles.addView(title); titles.addView(source)
        // The title column takes every width the badge and buttons leave, and long titles end in
        // an ellipsis.
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(modeBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply { marginEnd = dp(4) })
        header.addView(smallButton(activity.getString(R.string.btn_choose_lyrics)) { onPickLrc() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).apply { marginEnd = dp(4) })
        header.addView(smallButton(activity.getString(R.string.close)) { dismiss() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)))
        root.addView(header)
        root.addView(empty, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 lets the list fill the space below the header; update shows
        // either this list or the empty text.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        list.adapter = adapter
        setContentView(root)
    }

    fun setMode(m: LyricMode) {
        // An unchanged mode returns early to skip a needless redraw of every row.
        if (m == mode) return
        mode = m; applyMode()
    }

    private fun applyMode() {
        modeBtn.text = Labels.lyricMode(activity, mode)
        adapter.notifyDataSetChanged()
    }

    /** Updates the title and lyrics; with synced lyrics, highlights the line at [posMs]. */
    fun update(trackTitle: String, l: Lyrics?, posMs: Long) {
        title.text = trackTitle
        // Compared by identity: a new Lyrics object, even with equal content, resets the highlight
        // and jumps to the top, while the same object keeps both.
        if (l !== lyrics) {
            lyrics = l; current = -1
            adapter.notifyDataSetChanged(); list.setSelection(0)
            // Picks the source line in this order: no lyrics, unsynced, bilingual, then the plain
            // line count.
            source.text = when {
                l == null -> activity.getString(R.string.lyrics_none)
                !l.synced -> activity.getString(R.string.lyrics_src_unsynced, Labels.lyricSource(activity, l.source))
                l.isBilingual -> activity.getString(R.string.lyrics_src_bilingual, Labels.lyricSource(activity, l.source), l.lines.size)
                else -> activity.getString(R.string.lyrics_src_lines, Labels.lyricSource(activity, l.source), l.lines.size)
            }
            modeBtn.text = Labels.lyricMode(activity, mode)
        }
        empty.visibility = if (l == null) View.VISIBLE else View.GONE
        list.visibility = if (l == null) View.GONE else View.VISIBLE
        if (l != null && l.synced) {
            // The adapter is redrawn only when the index changes, so the per-snapshot calls cost
            // little between lines.
            val idx = l.indexAt(posMs)
            if (idx != current) {
                current = idx
                adapter.notifyDataSetChanged()
                // Auto-scroll only when the user hasn't touched recently.
                if (idx >= 0 && SystemClock.uptimeMillis() - lastTouch > 3000)
                    // Puts the line a third of the way down, e.g. 300 px from the top of a 900 px
                    // list, scrolling over 300 ms.
                    list.smoothScrollToPositionFromTop(idx, list.height / 3, 300)
            }
        }
    }

    /**
     * Every header button shares this flat look; minHeight 0 lets the 36dp row height set by the
     * caller win.
     */
    private fun smallButton(label: String, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = label; isAllCaps = false; setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            minWidth = dp(48); minHeight = 0; isSingleLine = true
            setPadding(dp(10), 0, dp(10), 0)
            stateListAnimator = null
            background = activity.getDrawable(R.drawable.btn_bg)
            setOnClickListener { onClick() }
        }

    /**
     * Truncates toward zero: at density 2.75, dp(9) is 24.75 and becomes 24.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
}
