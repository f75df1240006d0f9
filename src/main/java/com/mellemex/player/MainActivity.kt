/*
 * Binds to PlaybackService, becomes its listener through RenderSnapshot, and redraws every page
 * from each EngineSnapshot in render. Taps and dialogs turn into calls on service, which stay
 * no-ops while it is unbound. Document pickers go through pick with a request code; pickDeck
 * carries the target deck across the round trip to onActivityResult, which turns the picked URIs
 * into FileRef values with persisted read access. Drag flags on the deck cards and sliders keep
 * snapshots from moving a thumb the user is holding. The bookmark and list pages redraw only when
 * the library version changes.
 */
package com.mellemex.player

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.mellemex.player.lyrics.LyricMode
import com.mellemex.player.lyrics.LyricText
import com.mellemex.player.lyrics.Lyrics
import com.mellemex.player.model.Bookmark
import com.mellemex.player.model.FileRef
import com.mellemex.player.model.QueueMode
import com.mellemex.player.model.SlotConfig
import com.mellemex.player.update.UpdateUi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Sets the text only when it differs from the current one.
var TextView.txt: CharSequence get() = text
    set(v) { if (!TextUtils.equals(text, v)) text = v }

/** The one screen: the Play, Bookmarks and Lists pages, drawn from the service's snapshots. */
class MainActivity : Activity() {
    /**
     * Null before onServiceConnected and after a disconnect; every caller uses a safe call, so
     * taps made before binding do nothing.
     */
    var service: PlaybackService? = null
    /** The Lists page's segment: 0 = bookmark list, other = file list. */
    var segment = 1
    /**
     * The last snapshot drawn; it stays null until the first render, and many handlers return
     * early until then.
     */
    private var snap: EngineSnapshot? = null
    /**
     * The selected deck, 0 or 1, whose settings the Play page shows and whose slot the deck
     * buttons act on.
     */
    private var deck = 0
    /**
     * Written before a picker opens and read back in onActivityResult for REQ_AUDIO and REQ_LRC.
     */
    private var pickDeck = 0
    /**
     * Starts at -1 so the first snapshot's message is recorded without a toast.
     */
    private var shownMessage = -1
    /**
     * The library version last drawn; -1 makes the first render fill the bookmark and list pages.
     */
    private var shownLib = -1
    private var lyricMode = LyricMode.BOTH
    private var lyricsDialog: LyricsDialog? = null
    /**
     * True while the user holds the gain slider; renderDeckSettings then leaves its progress
     * alone, and balanceDrag does the same for balance.
     */
    private var gainDrag = false
    private var balanceDrag = false
    /**
     * Set in onCreate before bindViews, because bindViews ends with renderUpdate, which reads it.
     */
    private lateinit var updateUi: UpdateUi
    /**
     * Chip 0 is deck A and chip 1 is deck B; each chip's index also picks its slot from the
     * snapshot.
     */
    private lateinit var chips: List<ChipUi>
    private lateinit var bookmarkAdapter: RowAdapter
    private lateinit var queueAdapter: RowAdapter

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type is ignored and leaves service null.
            val s = (binder as? PlaybackService.LocalBinder)?.service ?: return
            service = s
            s.listener = RenderSnapshot(this@MainActivity)
            // The listener is attached before publish, so anything publish hands to the listener
            // reaches this activity.
            s.publish()
        }
        // Only the reference is dropped; nothing clears the listener on the old service object
        // here.
        override fun onServiceDisconnected(name: ComponentName?) { service = null }
    }

    /** A deck's card on the Play page. */
    inner class ChipUi(val index: Int, root: View) {
        private val card: View = root.findViewById(R.id.chipRoot)
        private val bar: View = root.findViewById(R.id.chipBar)
        private val badge: TextView = root.findViewById(R.id.chipBadge)
        private val title: TextView = root.findViewById(R.id.chipTitle)
        private val state: TextView = root.findViewById(R.id.chipState)
        private val path: TextView = root.findViewById(R.id.chipPath)
        /**
         * Public because DeckSeekListener writes the time preview into it during a drag.
         */
        val pos: TextView = root.findViewById(R.id.chipPos)
        private val dur: TextView = root.findViewById(R.id.chipDur)
        private val seek: SeekBar = root.findViewById(R.id.chipSeek)
        private val lyric: TextView = root.findViewById(R.id.chipLyric)
        /**
         * The slot this chip last drew; DeckSeekListener reads its duration to turn progress into
         * milliseconds.
         */
        var snap: SlotSnapshot? = null
        /**
         * Set by DeckSeekListener; while true, render leaves pos and the seek bar to the finger.
         */
        var isDragging = false

        init {
            // index must be 0 or 1 to index the letter string.
            badge.text = "AB"[index].toString()
            badge.setBackgroundColor(deckColor(index))
            seek.setOnSeekBarChangeListener(DeckSeekListener(this, this@MainActivity))
            // A missing snapshot counts as no file, so a tap on an empty deck both selects it and
            // opens the audio picker.
            card.setOnClickListener { selectDeck(index); if (snap?.hasFile != true) pickAudio(index) }
            lyric.setOnClickListener { openLyrics(index) }
        }

        fun render(s: SlotSnapshot) {
            // Stored before anything else so the seek listener always converts with the newest
            // duration.
            snap = s
            bar.setBackgroundColor(if (s.enabled && s.hasFile) deckColor(index) else getColor(R.color.muted))
            title.txt = if (s.hasFile) s.title else getString(R.string.chip_no_file)
            // Precedence is error, off, playing, ended, then paused, with " · " and the artist
            // appended when the artist is not empty.
            state.txt = if (!s.hasFile) getString(R.string.chip_hint) else getString(when {
                s.error.isNotEmpty() -> R.string.state_error
                !s.enabled -> R.string.state_off
                s.playing -> R.string.state_playing
                s.ended -> R.string.state_ended
                else -> R.string.state_paused
            }) + if (s.artist.isEmpty()) "" else " · " + s.artist
            // An error replaces the path line and turns it red; otherwise the path is green for a
            // bit-perfect slot and muted otherwise.
            path.txt = s.error.ifEmpty { s.pathLine }
            path.setTextColor(getColor(if (s.error.isNotEmpty()) R.color.bad else if (s.bitPerfect) R.color.good else R.color.muted))
            dur.txt = fmt(s.durationMs)
            if (!isDragging) {
                pos.txt = fmt(s.positionMs)
                // Progress is in thousandths: 90000 ms of 180000 ms gives 500, and a zero duration
                // gives 0 instead of dividing by zero.
                seek.progress = if (s.durationMs > 0) (s.positionMs * 1000 / s.durationMs).toInt() else 0
            }
            val l = s.lyrics
            // The card shows a single line: nothing without lyrics, a tap hint when unsynced, else
            // the line at the position.
            lyric.txt = when {
                l == null -> ""
                !l.synced -> getString(R.string.lyrics_unsynced_tap)
                else -> lineText(l, l.indexAt(s.positionMs))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The mode is stored as its ordinal by openLyrics; 0, the first value, is used when
        // nothing is saved.
        lyricMode = LyricMode.values()[getPreferences(Context.MODE_PRIVATE).getInt("lyricMode", 0)]
        updateUi = UpdateUi(this, 0)
        // bindViews must come before bindService, because a connection calls render, which reads
        // chips and the adapters it sets up.
        bindViews()
        showPage(0)
        bindService(Intent(this, PlaybackService::class.java), conn, Context.BIND_AUTO_CREATE)
        updateUi.checkOnLaunch()
    }

    override fun onDestroy() {
        // Detached before unbinding, so the service no longer calls render on a destroyed
        // activity.
        service?.listener = null
        unbindService(conn)
        super.onDestroy()
    }

    /**
     * Looks the view up on each call; render relies on it many times per snapshot.
     */
    private fun <T : View> v(id: Int): T = findViewById(id)
    private fun click(id: Int, f: () -> Unit) = v<View>(id).setOnClickListener { f() }
    private fun deckColor(i: Int) = getColor(if (i == 0) R.color.accent else R.color.accentB)
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun bindViews() {
        chips = listOf(ChipUi(0, v(R.id.chipA)), ChipUi(1, v(R.id.chipB)))
        click(R.id.navPlay) { showPage(0) }
        click(R.id.navBookmarks) { showPage(1) }
        click(R.id.navLists) { showPage(2) }
        click(R.id.tabA) { selectDeck(0) }
        click(R.id.tabB) { selectDeck(1) }
        // Toggles based on the service's own playing flag, not the last snapshot.
        click(R.id.btnPlay) { service?.let { if (it.playing) it.pause() else it.startPlay() } }
        click(R.id.btnPrev) { service?.prev() }
        click(R.id.btnNext) { service?.next(auto = false) }
        click(R.id.btnRepeat) { service?.cycleRepeat() }
        click(R.id.btnPickFile) { pickAudio(deck) }
        click(R.id.btnPickLrc) { pickLrc(deck) }
        click(R.id.btnClearSlot) { service?.setFile(deck, null) }
        // Both toggles read the live slot config from the service and send the negated flag.
        click(R.id.btnSlotOn) { service?.let { it.setEnabled(deck, !slotConfig(it).enabled) } }
        click(R.id.btnLoop) { service?.let { it.setLoop(deck, !slotConfig(it).loop) } }
        // Progress p becomes p - 60 dB, so 0 is -60 dB, which the label shows as mute, and 60 is 0
        // dB; the second lambda stores the drag state.
        v<SeekBar>(R.id.gain).setOnSeekBarChangeListener(UserSeekListener({ service?.setGain(deck, it - 60.0) }, { gainDrag = it }))
        // Progress p becomes (p - 100) / 100, so 50 is -0.5, 100 is centre and 150 is +0.5.
        v<SeekBar>(R.id.balance).setOnSeekBarChangeListener(UserSeekListener({ service?.setBalance(deck, (it - 100) / 100.0) }, { balanceDrag = it }))
        // All three strip lines open the dialog for the deck the strip is currently following.
        for (id in listOf(R.id.lyric1, R.id.lyric2, R.id.lyric3)) click(id) { openLyrics(lyricDeck()) }
        click(R.id.btnMode) { service?.let { it.setStandardOutput(!it.lib.standardOutput) } }
        // Bookmarks page
        click(R.id.btnSaveBookmark) {
            // Starts with an empty name; the entered text goes to the service as typed.
            nameDialog(getString(R.string.save_bookmark_title), "", getString(R.string.bookmark_name_hint)) { service?.saveBookmark(it) }
        }
        click(R.id.btnSave) {
            val s = snap ?: return@click
            // Does nothing unless the current setup came from a saved bookmark.
            val id = s.lib.currentBookmarkId ?: return@click
            confirm(getString(R.string.confirm_overwrite, s.bookmarkName)) { service?.overwriteBookmark(id) }
        }
        click(R.id.btnAddBookmark) { pickBookmarks() }
        // The count is 0 while snap is null, so the non-null assertion in the row binder only runs
        // once a snapshot exists.
        bookmarkAdapter = RowAdapter({ snap?.lib?.bookmarks?.size ?: 0 }) { tv, i ->
            val s = snap!!; val bm = s.lib.bookmarks[i]
            tv.text = bm.name + "\n" + getString(R.string.bm_slot_a, slotText(bm.combo.a)) + "   " + getString(R.string.bm_slot_b, slotText(bm.combo.b))
            tv.setTextColor(getColor(if (bm.id == s.lib.currentBookmarkId) R.color.accent else R.color.text))
        }
        v<ListView>(R.id.bookmarkList).apply {
            adapter = bookmarkAdapter
            // getOrNull covers a tap on a row whose bookmark has since gone from a newer snapshot.
            setOnItemClickListener { _, _, i, _ -> snap?.lib?.bookmarks?.getOrNull(i)?.let { service?.loadBookmark(it.id) } }
            setOnItemLongClickListener { _, _, i, _ -> snap?.lib?.bookmarks?.getOrNull(i)?.let { bookmarkMenu(it) }; true }
        }
        // Lists page
        click(R.id.segFiles) { segment = 1; renderLists() }
        click(R.id.segBookmarks) { segment = 0; renderLists() }
        // On the bookmark segment this opens the bookmark chooser; otherwise it opens a
        // multi-select audio picker.
        click(R.id.btnQueueAdd) {
            if (segment == 0) pickBookmarks()
            else pick(openDocument("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQ_QUEUE_FILES)
        }
        click(R.id.btnQueueFolder) { pick(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_QUEUE_FOLDER) }
        click(R.id.btnQueuePlay) { service?.playList(listMode(), 0) }
        click(R.id.btnExitQueue) { service?.leaveList() }
        click(R.id.btnQueueClear) {
            confirm(getString(if (segment == 0) R.string.confirm_clear_bookmark_list else R.string.confirm_clear_file_list), ClearQueueAction(this))
        }
        // Counts and rows follow the current segment; a queued bookmark id with no matching
        // bookmark shows "?".
        queueAdapter = RowAdapter({ snap?.let { if (segment == 0) it.lib.bookmarkQueue.size else it.lib.fileQueue.size } ?: 0 }) { tv, i ->
            val s = snap!!
            val name = if (segment == 0) s.lib.bookmarks.find { it.id == s.lib.bookmarkQueue[i] }?.name ?: "?" else s.lib.fileQueue[i].name
            // A row is marked "▶" only when the service's queue mode matches this segment and its
            // index matches, e.g. index 0 shows "▶ 1. name".
            val on = s.queueMode == listMode() && s.queueIndex == i
            tv.text = (if (on) "▶ " else "") + "${i + 1}. " + name
            tv.setTextColor(getColor(if (on) R.color.accent else R.color.text))
        }
        v<ListView>(R.id.queueList).apply {
            adapter = queueAdapter
            setOnItemClickListener { _, _, i, _ -> service?.playList(listMode(), i) }
            setOnItemLongClickListener { _, _, i, _ ->
                val mode = listMode()
                AlertDialog.Builder(this@MainActivity)
                    .setItems(if (segment == 0) R.array.queue_menu_bookmarks else R.array.queue_menu_files) { _, w ->
                        when (w) { 0 -> service?.moveItem(mode, i, -1); 1 -> service?.moveItem(mode, i, 1); else -> service?.removeItem(mode, i) }
                    }.show()
                true
            }
        }
        click(R.id.btnBackup) {
            // The locale is fixed to US so the digits in the date stamp stay ASCII whatever the
            // device language.
            val name = getString(R.string.backup_file_prefix) + SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".json"
            pick(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, name), REQ_BACKUP)
        }
        click(R.id.btnRestore) { pick(openDocument("*/*"), REQ_RESTORE) }
        click(R.id.btnRelink) {
            AlertDialog.Builder(this).setTitle(R.string.relink_title).setMessage(R.string.relink_message)
                .setPositiveButton(R.string.relink_pick) { _, _ -> pick(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_RELINK) }
                .setNegativeButton(R.string.cancel, null).show()
        }
        click(R.id.btnCheckUpdate) { updateUi.check(manual = true) }
        // Flips the setting, then redraws its label right away.
        click(R.id.btnAutoUpdate) { updateUi.autoCheck = !updateUi.autoCheck; renderUpdate() }
        renderUpdate()
    }

    private fun renderUpdate() {
        v<TextView>(R.id.btnAutoUpdate).txt = getString(if (updateUi.autoCheck) R.string.auto_update_on else R.string.auto_update_off)
        v<TextView>(R.id.versionText).txt = getString(R.string.version_current, updateUi.currentVersion)
    }

    private fun showPage(p: Int) {
        // Page index 0, 1 and 2 maps to Play, Bookmarks and Lists; exactly one page is visible and
        // its nav button is selected.
        listOf(R.id.pagePlay, R.id.pageBookmarks, R.id.pageLists).forEachIndexed { i, id -> v<View>(id).visibility = if (i == p) View.VISIBLE else View.GONE }
        listOf(R.id.navPlay, R.id.navBookmarks, R.id.navLists).forEachIndexed { i, id -> v<View>(id).isSelected = i == p }
    }

    /**
     * Redraws from the last snapshot so the switch shows at once, without waiting for the service.
     */
    private fun selectDeck(i: Int) { deck = i; snap?.let { render(it) } }

    /**
     * Reads the live config from the service's current setup, slot a for deck 0 and b for deck 1.
     */
    private fun slotConfig(s: PlaybackService): SlotConfig = if (deck == 0) s.lib.current.a else s.lib.current.b

    private fun slotText(c: SlotConfig): String {
        val name = c.file?.name ?: getString(R.string.bm_empty)
        // A disabled slot shows its name wrapped in the off string.
        return if (c.enabled) name else getString(R.string.bm_slot_off, name)
    }

    private fun listMode() = if (segment == 0) QueueMode.BOOKMARKS else QueueMode.FILES

    // ───── drawing ─────

    fun render(s: EngineSnapshot) {
        snap = s
        // Toasts a message once when its id changes: with ids 4 then 5 then 5, only the first 5
        // toasts, and nothing toasts before the first snapshot is recorded.
        if (s.message != null && s.messageId != shownMessage && shownMessage >= 0) toast(s.message)
        shownMessage = s.messageId
        // Both cards are drawn before the settings panel, so the tabs read fresh chip snapshots.
        chips.forEach { it.render(s.slots[it.index]) }
        renderDeckSettings(s.slots[deck])
        v<TextView>(R.id.btnPlay).txt = if (s.playing) "⏸" else "▶"
        v<TextView>(R.id.btnRepeat).txt = Labels.repeat(this, s.repeat)
        v<TextView>(R.id.comboTitle).txt = s.comboName
        v<TextView>(R.id.comboSub).txt = when {
            s.bookmarkName == null -> getString(R.string.combo_unsaved)
            s.bookmarkDirty -> getString(R.string.combo_modified, s.bookmarkName)
            else -> getString(R.string.combo_bookmark, s.bookmarkName)
        }
        v<TextView>(R.id.queueLine).txt = when (s.queueMode) {
            // The index is shown 1-based: queueIndex 0 of 12 reads as 1 of 12.
            QueueMode.FILES -> getString(R.string.queue_files_pos, s.queueIndex + 1, s.queueSize)
            QueueMode.BOOKMARKS -> getString(R.string.queue_bookmarks_pos, s.queueIndex + 1, s.queueSize)
            QueueMode.NONE -> ""
        }
        renderLyrics(s)
        v<TextView>(R.id.outputLine).txt = getString(R.string.out_line, Labels.outputMode(this, s.outputMode),
            if (s.outputRunning) getString(R.string.out_running, SlotController.khz(s.outputRate)) else getString(R.string.out_idle))
        v<TextView>(R.id.outputDetail).txt = getString(R.string.out_detail, s.bufferMs, s.limiterHits, s.xruns)
        v<TextView>(R.id.warning).txt = when {
            s.outputError.isNotEmpty() -> Labels.nativeError(this, s.outputError)
            // An output error wins; otherwise standard mode warns with the rate once any deck
            // holds a file that loaded without error.
            s.standardMode && s.slots.any { it.hasFile && it.error.isEmpty() } -> getString(R.string.out_warn_48k, SlotController.khz(s.outputRate))
            else -> ""
        }
        v<TextView>(R.id.btnMode).txt = getString(if (s.standardMode) R.string.btn_output_standard else R.string.btn_output_power)
        // The bookmark and list pages redraw only when libVersion moves, not on every snapshot.
        if (s.libVersion != shownLib) { shownLib = s.libVersion; renderBookmarks(); renderLists() }
        // Feeds an open dialog from its own deck's slot, not from the selected deck.
        lyricsDialog?.takeIf { it.isShowing }?.let { d -> s.slots[d.deck].let { d.update(it.title, it.lyrics, it.positionMs) } }
    }

    private fun renderDeckSettings(s: SlotSnapshot) {
        chips.forEach { c -> v<TextView>(if (c.index == 0) R.id.tabA else R.id.tabB).apply {
            val cs = c.snap
            // A tab shows SlotLabel only for an enabled deck with a file, and the bare letter
            // otherwise.
            txt = getString(R.string.tab_label, if (cs != null && cs.enabled && cs.hasFile) SlotLabel(cs) else "AB"[c.index].toString())
            isSelected = c.index == deck
        } }
        val l = s.lyrics
        v<TextView>(R.id.setFile).txt = if (s.hasFile) s.fileName else getString(R.string.set_no_file)
        v<TextView>(R.id.setFormat).txt = s.formatLine + when {
            l == null -> ""
            !l.synced -> getString(R.string.lyrics_unsynced_suffix)
            l.isBilingual -> getString(R.string.lyrics_bilingual_suffix)
            else -> getString(R.string.has_lyrics_suffix)
        }
        v<TextView>(R.id.setPath).apply { txt = s.pathLine; setTextColor(getColor(if (s.bitPerfect) R.color.good else R.color.muted)) }
        v<TextView>(R.id.setLyrics).txt = if (l == null) getString(R.string.lyrics_none_hint)
            else getString(R.string.lyrics_info, Labels.lyricSource(this, l.source), l.lines.size)
        v<TextView>(R.id.setError).apply { txt = s.error; visibility = if (s.error.isEmpty()) View.GONE else View.VISIBLE }
        v<TextView>(R.id.btnSlotOn).txt = getString(if (s.enabled) R.string.slot_on else R.string.slot_off)
        v<TextView>(R.id.btnLoop).txt = getString(if (s.loop) R.string.loop_on else R.string.loop_off)
        // At or below -60 dB the label reads mute instead of a number.
        v<TextView>(R.id.gainLabel).txt = if (s.gainDb <= -60.0) getString(R.string.gain_mute) else getString(R.string.gain_db, s.gainDb)
        // Rounded percent of the absolute balance: -0.256 gives 26 and a left label, while
        // anything under 0.005 rounds to 0 and reads as centre.
        val pct = Math.round(Math.abs(s.balance) * 100).toInt()
        v<TextView>(R.id.balanceLabel).txt = when {
            pct == 0 -> getString(R.string.balance_center)
            s.balance < 0 -> getString(R.string.balance_left, pct)
            else -> getString(R.string.balance_right, pct)
        }
        // The inverse of the slider mapping, truncated: -3.5 dB gives progress 56.
        if (!gainDrag) v<SeekBar>(R.id.gain).progress = (s.gainDb + 60).toInt()
        // Balance 0.25 gives progress 125, the inverse of the slider mapping.
        if (!balanceDrag) v<SeekBar>(R.id.balance).progress = Math.round(s.balance * 100 + 100).toInt()
    }

    /**
     * An index outside the lines, such as -1 or one past the end, gives an empty string; the
     * picked texts are joined with " / ".
     */
    private fun lineText(l: Lyrics, i: Int): String = l.lines.getOrNull(i)?.let { LyricText.pick(it, lyricMode).joinToString(" / ") } ?: ""

    /** The deck the lyrics strip follows: the first playing deck with lyrics, else the first with lyrics. */
    private fun lyricDeck(): Int {
        // Without a snapshot the strip follows the selected deck.
        val sl = snap?.slots ?: return deck
        return (sl.firstOrNull { it.playing && it.lyrics != null } ?: sl.firstOrNull { it.lyrics != null })?.index ?: deck
    }

    private fun renderLyrics(s: EngineSnapshot) {
        val sl = s.slots[lyricDeck()]
        val l = sl.lyrics
        val i = l?.indexAt(sl.positionMs) ?: -1
        v<TextView>(R.id.lyric1).txt = if (l != null && l.synced) lineText(l, i - 1) else ""
        v<TextView>(R.id.lyric2).txt = when {
            l == null -> getString(R.string.lyrics_none)
            !l.synced -> getString(R.string.lyrics_unsynced_tap)
            else -> lineText(l, i)
        }
        v<TextView>(R.id.lyric3).txt = if (l != null && l.synced) lineText(l, i + 1) else ""
    }

    private fun openLyrics(d: Int) {
        // Only one dialog exists at a time; any earlier one is closed first.
        lyricsDialog?.dismiss()
        val dlg = LyricsDialog(this, d, deckColor(d), { service?.seek(d, it) }, { pickLrc(d) }) {
            // A mode change is saved as its ordinal, announced in a toast, and redrawn into the
            // strip right away.
            lyricMode = it
            getPreferences(Context.MODE_PRIVATE).edit().putInt("lyricMode", it.ordinal).apply()
            toast(getString(R.string.toast_lyric_mode, Labels.lyricMode(this, it)))
            snap?.let { s -> renderLyrics(s) }
        }
        // Syncs the dialog's own mode, which starts at BOTH, with the saved mode before it first
        // draws.
        dlg.setMode(lyricMode)
        lyricsDialog = dlg
        dlg.show()
        // Fills the dialog from the last snapshot at once rather than waiting for the next render.
        snap?.slots?.get(d)?.let { dlg.update(it.title, it.lyrics, it.positionMs) }
    }

    private fun renderBookmarks() {
        // A missing snapshot counts as no bookmarks, so the empty hint shows.
        val empty = snap?.lib?.bookmarks.isNullOrEmpty()
        v<TextView>(R.id.bookmarkEmpty).apply {
            txt = getString(R.string.no_bookmarks_yet) + "\n" + getString(R.string.bookmark_page_hint)
            visibility = if (empty) View.VISIBLE else View.GONE
        }
        bookmarkAdapter.notifyDataSetChanged()
    }

    private fun renderLists() {
        v<View>(R.id.segFiles).isSelected = segment != 0
        v<View>(R.id.segBookmarks).isSelected = segment == 0
        v<TextView>(R.id.listHint).txt = getString(if (segment == 0) R.string.hint_bookmark_list else R.string.hint_file_list)
        v<TextView>(R.id.btnQueueAdd).txt = getString(if (segment == 0) R.string.btn_add_bookmark_q else R.string.btn_add_files)
        v<View>(R.id.btnQueueFolder).visibility = if (segment == 0) View.GONE else View.VISIBLE
        v<TextView>(R.id.queueEmpty).apply {
            txt = getString(if (segment == 0) R.string.empty_bookmark_list else R.string.empty_file_list)
            // queueAdapter.count is computed live from snap and segment, so it is already correct
            // before the notify below.
            visibility = if (queueAdapter.count == 0) View.VISIBLE else View.GONE
        }
        queueAdapter.notifyDataSetChanged()
    }

    /** List rows of one TextView each. */
    inner class RowAdapter(private val size: () -> Int, private val bind: (TextView, Int) -> Unit) : BaseAdapter() {
        override fun getCount() = size()
        override fun getItem(position: Int): Any = position
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Padding is in raw pixels, while textSize is in sp.
            val tv = convertView as? TextView ?: TextView(this@MainActivity).apply { textSize = 15f; setPadding(24, 20, 24, 20) }
            bind(tv, position); return tv
        }
    }

    // ───── dialogs ─────

    private fun confirm(msg: String, ok: () -> Unit) {
        // The action runs only on OK; cancel just closes the dialog.
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok) { _, _ -> ok() }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun nameDialog(title: String, name: String, hint: String, ok: (String) -> Unit) {
        // The name is read from the field when OK is pressed, not when the dialog opens.
        val edit = EditText(this).apply { setText(name); this.hint = hint; isSingleLine = true }
        AlertDialog.Builder(this).setTitle(title).setView(edit)
            .setPositiveButton(R.string.ok) { _, _ -> ok(edit.text.toString()) }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun bookmarkMenu(bm: Bookmark) {
        AlertDialog.Builder(this).setTitle(bm.name).setItems(R.array.bookmark_menu) { _, w ->
            when (w) {
                0 -> nameDialog(getString(R.string.rename_title), bm.name, getString(R.string.name_hint), RenameBookmarkAction(this, bm))
                1 -> OverwriteBookmarkAction(this, bm)()
                else -> confirm(getString(R.string.confirm_delete_bm, bm.name), DeleteBookmarkAction(this, bm))
            }
        }.show()
    }

    private fun pickBookmarks() {
        val bms = snap?.lib?.bookmarks.orEmpty()
        if (bms.isEmpty()) { toast(getString(R.string.no_bookmarks_yet)); return }
        // Checked state lives in this array, which the dialog updates as boxes change and Add
        // reads afterwards.
        val checked = BooleanArray(bms.size)
        AlertDialog.Builder(this).setTitle(R.string.pick_bookmarks_title)
            .setMultiChoiceItems(bms.map { it.name }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(R.string.add) { _, _ ->
                val ids = bms.filterIndexed { i, _ -> checked[i] }.map { it.id }
                // Ids are sent in bookmark-list order, not in the order they were checked.
                if (ids.isEmpty()) toast(getString(R.string.toast_choose_first)) else service?.addToBookmarkQueue(ids)
            }
            .setNeutralButton(R.string.add_all) { _, _ -> service?.addToBookmarkQueue(bms.map { it.id }) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun pickAudio(d: Int) {
        // Set before either path, since both the device picker and the list choice target this
        // deck.
        pickDeck = d
        val files = snap?.lib?.fileQueue.orEmpty()
        val device = { pick(openDocument("audio/*"), REQ_AUDIO) }
        // With an empty file list there is nothing to choose from, so the device picker opens
        // directly.
        if (files.isEmpty()) { device(); return }
        AlertDialog.Builder(this).setTitle(getString(R.string.choose_audio_for, "AB"[d].toString()))
            .setItems(arrayOf(getString(R.string.choose_from_device), getString(R.string.choose_from_list))) { _, w ->
                if (w == 0) device()
                else AlertDialog.Builder(this).setItems(files.map { it.name }.toTypedArray()) { _, i -> service?.setFile(d, files[i]) }.show()
            }.show()
    }

    private fun pickLrc(d: Int) {
        // Lyrics attach to a deck's audio, so a deck without a file only gets a toast.
        if (snap?.slots?.get(d)?.hasFile != true) { toast(getString(R.string.need_audio_first)); return }
        pickDeck = d
        pick(openDocument("*/*"), REQ_LRC)
    }

    private fun openDocument(type: String) = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)

    private fun pick(i: Intent, req: Int) {
        // Any failure to start a picker, such as no app handling the intent, becomes a toast
        // instead of a crash.
        try { startActivityForResult(i, req) } catch (e: Exception) { toast(getString(R.string.picker_failed)) }
    }

    // ───── picked documents ─────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Results with no data are dropped, and so are results that arrive while the service is
        // unbound.
        if (resultCode != RESULT_OK || data == null) return
        val s = service ?: return
        when (requestCode) {
            REQ_AUDIO -> uri?.let { s.setFile(pickDeck, fileRef(it)) }
            REQ_LRC -> uri?.let { s.attachLrc(pickDeck, fileRef(it)) }
            REQ_QUEUE_FILES -> {
                // A multi-select result arrives in clipData; a single pick arrives in data, and a
                // null there gives an empty list.
                val uris = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(uri)
                s.addFiles(uris.map { fileRef(it) }.sortedWith(FileNameOrder()))
            }
            REQ_QUEUE_FOLDER -> uri?.let { tree ->
                keep(tree)
                toast(getString(R.string.scanning_folder))
                // A file counts as audio by MIME prefix or by its extension lowercased, so
                // "Song.FLAC" matches "flac".
                val audio = walk(tree).filter { (_, _, name, mime) -> mime.startsWith("audio/") || name.substringAfterLast('.').lowercase() in AUDIO_EXT }
                    .map { (id, u, name, _) -> FileRef(u.toString(), name, id) }
                if (audio.isEmpty()) toast(getString(R.string.folder_no_audio))
                else s.addFiles(audio.sortedWith(FileNameOrder()))
            }
            REQ_RELINK -> uri?.let { tree ->
                keep(tree)
                toast(getString(R.string.scanning_relink))
                // Sends the service the id, URI and name of every file found under the tree,
                // whatever its type.
                s.relink(walk(tree).map { (id, u, name, _) -> Triple(id, u.toString(), name) })
            }
            REQ_BACKUP -> uri?.let {
                try {
                    // "wt" truncates the target so no older, longer content stays after the JSON;
                    // a null stream throws and ends in the failure toast.
                    contentResolver.openOutputStream(it, "wt")!!.use { o -> o.write(s.backupText().toByteArray()) }
                    toast(getString(R.string.backup_done))
                } catch (e: Exception) { toast(getString(R.string.backup_failed, e.message ?: e.javaClass.simpleName)) }
            }
            REQ_RESTORE -> uri?.let {
                // The whole file is read into memory; on failure the toast is shown and the return
                // leaves onActivityResult.
                val text = try { contentResolver.openInputStream(it)!!.use { i -> i.readBytes().decodeToString() } }
                catch (e: Exception) { toast(getString(R.string.restore_read_failed, e.message ?: e.javaClass.simpleName)); return }
                // Merge passes true to restore and replace passes false.
                AlertDialog.Builder(this).setTitle(R.string.restore_title).setMessage(R.string.restore_message)
                    .setPositiveButton(R.string.restore_merge) { _, _ -> service?.restore(text, true) }
                    .setNeutralButton(R.string.restore_replace) { _, _ -> service?.restore(text, false) }
                    .setNegativeButton(R.string.cancel, null).show()
            }
        }
    }

    private fun keep(uri: Uri) {
        // A URI that cannot be persisted throws, and runCatching drops the error so the pick still
        // goes ahead.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }

    private fun fileRef(uri: Uri): FileRef {
        keep(uri)
        // The name comes from DISPLAY_NAME, or else from the last path segment after its last '/',
        // e.g. "primary:Music/a.flac" gives "a.flac".
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!.use { c -> c.moveToFirst(); c.getString(0) }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
        // The document id is null for a URI that is not a document URI.
        return FileRef(uri.toString(), name, runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull())
    }

    private data class Doc(val id: String, val uri: Uri, val name: String, val mime: String)

    /** Every file below a picked folder, walked through DocumentsContract. */
    private fun walk(tree: Uri, parent: String = DocumentsContract.getTreeDocumentId(tree)): List<Doc> {
        val out = ArrayList<Doc>()
        val cols = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        /**
         * Depth-first in the provider's row order; a null cursor adds nothing.
         */
        contentResolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent), cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0); val mime = c.getString(2).orEmpty()
                // A directory is walked recursively and contributes its files rather than itself.
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) out += walk(tree, id)
                else out += Doc(id, DocumentsContract.buildDocumentUriUsingTree(tree, id), c.getString(1), mime)
            }
        }
        return out
    }

    companion object {
        /**
         * Request codes tell onActivityResult which picker answered, so every value must be
         * distinct.
         */
        const val REQ_AUDIO = 1
        const val REQ_LRC = 2
        const val REQ_QUEUE_FILES = 3
        const val REQ_QUEUE_FOLDER = 4
        const val REQ_BACKUP = 5
        const val REQ_RESTORE = 6
        const val REQ_RELINK = 7
        /**
         * Stored lowercase to match the lowercased extension in the folder scan.
         */
        private val AUDIO_EXT = setOf("wav", "flac", "mp3", "m4a", "aac", "ogg", "opus", "dsf", "dff", "aif", "aiff", "ape", "wv")

        /**
         * Minutes do not wrap at the hour: 3725000 ms gives 62:05.
         */
        fun fmt(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
    }
}
