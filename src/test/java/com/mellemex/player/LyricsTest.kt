/*
 * Unit-tests the lyrics and library code without the activity. It covers LRC parsing and line
 * lookup by time, byte-to-text decoding, lyric extraction from tags in several containers, and the
 * JSON backup round trip. Embedded cases use files from the fixture builder, written inside a
 * temporary folder.
 */
package com.mellemex.player

import com.mellemex.player.lyrics.EmbeddedLyrics
import com.mellemex.player.lyrics.LrcParser
import com.mellemex.player.lyrics.LyricMode
import com.mellemex.player.lyrics.LyricText
import com.mellemex.player.lyrics.TextDecode
import com.mellemex.player.model.Bookmark
import com.mellemex.player.model.Combo
import com.mellemex.player.model.FileRef
import com.mellemex.player.model.Library
import com.mellemex.player.model.QueueMode
import com.mellemex.player.model.Repeat
import com.mellemex.player.model.SlotConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The +250 offset moves every time earlier. The double-stamped line yields two entries, the
     * inline word stamps are dropped, and the blank line and the title tag produce nothing.
     */
    private val lrc = "[ti:Song]\r\n[offset:+250]\r\n[00:01.00][00:05.00]中文 / English\r\n[00:03.5]<00:03.50>Word <00:04.000>times\r\n\r\n[01:02.123]末行｜Last\n"

    @Test fun lrcGivesSyncedBilingualLinesShiftedByOffset() {
        val l = LrcParser.parse(lrc, "lrc")!!
        assertTrue(l.synced); assertTrue(l.isBilingual)
        // 1000 - 250 = 750, 3500 - 250 = 3250, 5000 - 250 = 4750 and 62123 - 250 = 61873, in time
        // order.
        assertEquals(listOf(750L, 3250L, 4750L, 61873L), l.lines.map { it.timeMs })
        assertEquals(listOf("中文", "English"), l.lines[0].texts)
        assertEquals(listOf("Word times"), l.lines[1].texts)
        assertEquals(listOf("末行", "Last"), l.lines[3].texts)
        assertEquals(listOf(-1, 0, 1, 3), listOf(0L, 750L, 4000L, 99_000L).map { l.indexAt(it) })
        assertEquals(listOf("中文"), LyricText.pick(l.lines[0], LyricMode.ZH))
        assertEquals(listOf("English"), LyricText.pick(l.lines[0], LyricMode.EN))
        assertEquals(2, LyricText.pick(l.lines[0], LyricMode.BOTH).size)
    }

    @Test fun plainTextIsUnsyncedAndNothingIsNull() {
        val l = LrcParser.parse("first line\nsecond / 第二\n", "lrc")!!
        assertFalse(l.synced)
        assertEquals(-1, l.indexAt(5000))
        assertEquals(listOf(listOf("first line"), listOf("second", "第二")), l.lines.map { it.texts })
        // Text holding only blanks and a metadata tag parses to null.
        assertNull(LrcParser.parse("\n [ar:Someone]\n", "lrc"))
    }

    @Test fun decodesBomUtf8AndGb18030() {
        assertEquals(lrc, TextDecode.auto(lrc.toByteArray(Charset("GB18030"))))
        assertEquals(lrc, TextDecode.auto(lrc.toByteArray()))
        assertEquals("中", TextDecode.auto(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "中".toByteArray(Charsets.UTF_16LE)))
        assertEquals("中", TextDecode.auto(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "中".toByteArray()))
    }

    private fun Charset(n: String) = java.nio.charset.Charset.forName(n)

    /**
     * Opens the file read-only, hands its channel to the reader and closes the file afterwards.
     */
    private fun embedded(f: File) = RandomAccessFile(f, "r").use { EmbeddedLyrics.read(it.channel) }

    @Test fun embeddedLyricsInId3v24DsfAndFlac() {
        val mp3 = tmp.newFile("a.mp3").apply { writeBytes(Fixtures.id3(4, "TIT2" to byteArrayOf(3, 65), "USLT" to Fixtures.uslt("[00:01]hello")) + ByteArray(100)) }
        assertEquals("[00:01]hello", embedded(mp3))
        // Of the two TXXX frames, only the one described as LYRICS supplies the text.
        val txxx = tmp.newFile("b.mp3").apply { writeBytes(Fixtures.id3(4, "TXXX" to Fixtures.txxx("COMMENT", "no"), "TXXX" to Fixtures.txxx("LYRICS", "from txxx"))) }
        assertEquals("from txxx", embedded(txxx))
        assertEquals("dsd words", embedded(Fixtures.dsf(tmp.newFile("c.dsf"), Fixtures.id3(3, "USLT" to Fixtures.uslt("dsd words")))))
        // The FLAC starts after an ID3 tag and uses a lowercase key, and the lyrics are still
        // found.
        val flacAfterId3 = Fixtures.flac(tmp.newFile("d.flac"), comments = listOf("TITLE=x", "lyrics=flac words"), prefix = Fixtures.id3(3, "TIT2" to byteArrayOf(0, 65)))
        assertEquals("flac words", embedded(flacAfterId3))
        assertNull(embedded(tmp.newFile("e.mp3").apply { writeText("not audio at all") }))
    }

    @Test fun backupRoundTripsAndFileRefNeedsUri() {
        val song = FileRef("content://x/document/primary%3Aa.wav", "a.wav", "primary:a.wav", FileRef("content://x/l", "a.lrc", null))
        val combo = Combo(SlotConfig(song, -6.0, 0.5, true, false), SlotConfig())
        val lib = Library(combo, "b1", listOf(Bookmark("b1", "One", combo)), listOf("b1"), listOf(song), QueueMode.FILES, 0, Repeat.ALL, true)
        assertEquals(lib, Library.fromJson(JSONObject(lib.toJson().toString())))
        assertNull(FileRef.fromJson(null))
        // An empty uri makes the reference null even when a name is present.
        assertNull(FileRef.fromJson(JSONObject().put("uri", "").put("name", "x")))
        assertTrue(Library.isBackup(lib.toJson())); assertFalse(Library.isBackup(JSONObject().put("app", "other")))
    }
}
