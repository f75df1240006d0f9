/*
 * Checks the play page through the activity by driving its widgets. The tests pick files into deck
 * A or B and read the chip, format and path lines, load embedded and LRC lyrics, and play and
 * pause both decks in real time. They also change seek, gain, balance, loop, deck power and output
 * mode. Timed steps sleep the thread and then idle, so playback progress reaches the views before
 * the assertions.
 */
package com.mellemex.player

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PlayPageTest : AppTest() {
    private fun chipText(deck: Int, id: Int) = text(id, chip(deck))

    /**
     * Calls the bar's listener in the order a touch drag does (start, user progress change, stop),
     * then idles so the change reaches the views.
     */
    private fun drag(bar: SeekBar, progress: Int) {
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onStartTrackingTouch(bar); bar.progress = progress; l.onProgressChanged(bar, progress, true); l.onStopTrackingTouch(bar)
        idle()
    }

    @Test fun picksWavAndFlacAndShowsTheirLines() {
        assertEquals(View.VISIBLE, view<View>(R.id.pagePlay).visibility)
        assertEquals(View.GONE, view<View>(R.id.pageLists).visibility)
        pickAudio(0, Fixtures.wav(file("Music/song.wav"), ms = 61_000))
        assertEquals("song", chipText(0, R.id.chipTitle))
        assertEquals("1:01", chipText(0, R.id.chipDur))
        assertEquals("WAV · 16bit · 44.1 kHz · Lossless", text(R.id.setFormat))
        assertEquals("Bit-perfect · 44.1 kHz", chipText(0, R.id.chipPath))
        assertEquals("Deck A✓", text(R.id.tabA))
        pickAudio(1, Fixtures.flac(file("Music/hires.flac")))
        assertEquals("FLAC · 24bit · 96 kHz · Lossless", text(R.id.setFormat))
        // Unlike the 44.1 kHz WAV, the 96 kHz FLAC is expected to be resampled to 44.1 kHz.
        assertEquals("Resampled 96 kHz → 44.1 kHz", text(R.id.setPath))
        assertEquals("0:02", chipText(1, R.id.chipDur))
        assertEquals("song + hires", text(R.id.comboTitle))
        pickAudio(0, file("fake.mp3").apply { writeText("just some text") })
        assertEquals("Unknown audio format", chipText(0, R.id.chipPath))
        assertEquals("Error", chipText(0, R.id.chipState))
    }

    @Test fun embeddedLyricsLoadWithTheDeck() {
        pickAudio(0, Fixtures.flac(file("a.flac"), comments = listOf("LYRICS=[00:00.50]flac line\n[00:01.00]two")))
        assertEquals("Lyrics: embedded, 2 lines", text(R.id.setLyrics))
        val tag = Fixtures.id3(3, "USLT" to Fixtures.uslt("wav line 中文", utf16 = true))
        pickAudio(1, Fixtures.wav(file("b.wav"), tail = Fixtures.id3Chunk(tag)))
        assertEquals("Lyrics: embedded, 1 lines", text(R.id.setLyrics))
        assertEquals("WAV · 16bit · 44.1 kHz · Lossless · unsynced lyrics", text(R.id.setFormat))
        assertEquals("wav line 中文", snap().slots[1].lyrics!!.lines[0].texts[0])
    }

    @Test fun playRunsBothDecksPauseStopsAndShortFileEnds() {
        pickAudio(0, Fixtures.wav(file("a.wav"), ms = 400))
        pickAudio(1, Fixtures.flac(file("b.flac")))
        click(R.id.btnPlay)
        // About 250 ms in, the 400 ms clip on deck A is still going while deck B plays mixed with
        // it.
        Thread.sleep(250); idle(300)
        assertEquals("Playing", chipText(1, R.id.chipState))
        assertTrue(text(R.id.outputLine).contains("running"))
        assertFalse(chipText(1, R.id.chipPath).isEmpty())
        assertTrue(chipText(1, R.id.chipPath).endsWith(" · mixed"))
        // After roughly 550 ms in all, the 400 ms clip has ended while the 2 s FLAC keeps playing.
        Thread.sleep(300); idle(300)
        assertEquals("Ended", chipText(0, R.id.chipState))
        // This press pauses playback: deck B's position is kept, and it must not move over the
        // next 200 ms.
        click(R.id.btnPlay)
        val pos = snap().slots[1].positionMs
        assertTrue(pos > 400)
        Thread.sleep(200); idle(300)
        assertEquals(pos, snap().slots[1].positionMs)
        assertEquals("Paused", chipText(1, R.id.chipState))
    }

    @Test fun seekBarSeeksOnRelease() {
        pickAudio(0, Fixtures.wav(file("a.wav"), ms = 120_000))
        // The expected 60 000 ms is half of the 120 000 ms clip, so progress 500 marks the middle
        // of the bar.
        drag(view(R.id.chipSeek, chip(0)), 500)
        assertEquals("1:00", chipText(0, R.id.chipPos))
        assertEquals(60_000L, snap().slots[0].positionMs)
    }

    @Test fun gainBalanceLoopOffAndClear() {
        pickAudio(0, Fixtures.wav(file("a.wav")))
        // Progress 54 is six steps below 60 and gives -6.0 dB.
        drag(view(R.id.gain), 54)
        assertEquals("Gain -6.0 dB", text(R.id.gainLabel))
        assertEquals("Direct with gain/balance · 44.1 kHz", text(R.id.setPath))
        drag(view(R.id.gain), 60)
        // Gain is back at 60, but 150 puts the balance right of centre; only moving it back to 100
        // restores the bit-perfect path.
        drag(view(R.id.balance), 150)
        assertEquals("Balance: right 50%", text(R.id.balanceLabel))
        assertEquals("Direct with gain/balance · 44.1 kHz", text(R.id.setPath))
        drag(view(R.id.balance), 100)
        assertEquals("Bit-perfect · 44.1 kHz", text(R.id.setPath))
        click(R.id.btnLoop)
        assertEquals("Loop: on", text(R.id.btnLoop))
        click(R.id.btnSlotOn)
        assertEquals("Deck off", text(R.id.btnSlotOn))
        assertEquals("Off", chipText(0, R.id.chipState))
        click(R.id.btnPlay)
        assertEquals("Nothing to play: both decks are off or empty", toast())
        // Deck B now has a file, so playback can start; turning deck A back on while playing puts
        // it straight into Playing.
        pickAudio(1, Fixtures.wav(file("b.wav"))); click(R.id.btnPlay); click(R.id.tabA); click(R.id.btnSlotOn)
        assertEquals("Playing", chipText(0, R.id.chipState))
        click(R.id.btnClearSlot)
        assertEquals("No file", chipText(0, R.id.chipTitle))
    }

    @Test fun lrcShowsInTheStripAndTheDialog() {
        click(R.id.tabB); click(R.id.btnPickLrc)
        assertEquals("Choose audio for this deck first", toast())
        pickAudio(0, Fixtures.wav(file("a.wav"), ms = 10_000))
        click(R.id.btnPickLrc)
        answer(file("a.lrc").apply { writeText("[00:01.00]中文 / English\n[00:02.00]Second\n") })
        assertEquals("中文 / English", text(R.id.lyric3))
        // At 1.5 s the first line moves up to lyric2 and the next line takes lyric3.
        svc.seek(0, 1500); idle()
        assertEquals("中文 / English", text(R.id.lyric2))
        assertEquals("Second", text(R.id.lyric3))
        assertEquals("中文 / English", chipText(0, R.id.chipLyric))
        click(R.id.lyric2)
        val dlg = ShadowDialog.getLatestDialog() as LyricsDialog
        val mode = views<Button>(dlg.window!!.decorView).first { it.text == "Both" }
        // The mode button cycles from Both to Chinese, which also narrows the strip to the Chinese
        // half.
        mode.performClick(); idle()
        assertEquals("Chinese", mode.text)
        assertEquals("Lyrics shown: Chinese", toast())
        assertEquals("中文", text(R.id.lyric2))
        views<ListView>(dlg.window!!.decorView).first().performItemClick(null, 1, 1); idle()
        assertEquals(2000L, snap().slots[0].positionMs)
    }

    @Test fun outputModeButtonSwitchesTheOutputLine() {
        pickAudio(0, Fixtures.wav(file("a.wav")))
        assertEquals("Power output · idle", text(R.id.outputLine))
        // After switching from power to standard output, the 44.1 kHz WAV is resampled to 48 kHz.
        click(R.id.btnMode)
        assertEquals("Standard output · idle", text(R.id.outputLine))
        assertEquals("Output: standard", text(R.id.btnMode))
        assertEquals("Standard output runs at 48 kHz: other rates are resampled", text(R.id.warning))
        assertEquals("Resampled 44.1 kHz → 48 kHz", text(R.id.setPath))
    }
}
