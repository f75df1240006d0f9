/*
 * Exercises the lists page. The file list and the bookmark list are filled through pickers and
 * dialogs and then played, so that track changes, the end of a list, repeat modes, row moves and
 * removal can be checked against the service's queue state and the queue line. Clips of 300 ms let
 * a track finish within a test.
 */
package com.mellemex.player

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.ListView
import com.mellemex.player.model.QueueMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ListsTest : AppTest() {
    private fun names() = svc.lib.fileQueue.map { it.name }
    /**
     * Sleeps past the 300 ms clip length, then idles twice, so the end of the clip and whatever it
     * triggers are processed before the assertions run.
     */
    private fun ended() { Thread.sleep(350); idle(300); idle(300) }

    private fun addFiles(vararg f: java.io.File) { click(R.id.navLists); click(R.id.btnQueueAdd); answer(*f) }

    @Test fun addedFilesAreSortedAndAFolderAddsItsAudio() {
        addFiles(Fixtures.wav(file("c.wav")), Fixtures.wav(file("A.wav")), Fixtures.wav(file("b.wav")))
        assertEquals(listOf("A.wav", "b.wav", "c.wav"), names())
        assertEquals("Files added: 3", toast())
        // Only the audio files are added: the text file is skipped and the nested Disc 2 folder is
        // searched too.
        Fixtures.wav(file("Album/x.wav")); Fixtures.flac(file("Album/Disc 2/y.flac")); file("Album/notes.txt").writeText("hi")
        click(R.id.btnQueueFolder); answer(file("Album"))
        assertEquals(listOf("A.wav", "b.wav", "c.wav", "x.wav", "y.flac"), names())
        assertEquals("primary:Album/Disc 2/y.flac", svc.lib.fileQueue[4].relPath)
        assertEquals(5, view<ListView>(R.id.queueList).adapter.count)
        click(R.id.btnQueueFolder); answer(file("Empty").apply { mkdirs() })
        assertEquals("No audio files in this folder", toast())
    }

    @Test fun fileListPlaysNextAndAtTheEndStopsOrWraps() {
        addFiles(Fixtures.wav(file("one.wav"), ms = 300), Fixtures.wav(file("two.wav"), ms = 300))
        row(R.id.queueList, 0)
        assertEquals("File list 1 / 2", text(R.id.queueLine))
        assertEquals("one", text(R.id.chipTitle, chip(0)))
        click(R.id.btnNext)
        assertEquals("two", text(R.id.chipTitle, chip(0)))
        ended()
        assertEquals("The list has finished", toast())
        assertFalse(svc.playing)
        // With repeat off, the list stopped at its end; one press switches to repeat all, so the
        // next end wraps round to the first file.
        click(R.id.btnRepeat)
        assertEquals("Repeat: all", text(R.id.btnRepeat))
        click(R.id.btnPlay); ended()
        assertEquals("one", text(R.id.chipTitle, chip(0)))
        assertTrue(svc.playing)
        // A further press leaves repeat all, and the first file then stays loaded when it ends.
        click(R.id.btnRepeat); ended()
        assertEquals("one", text(R.id.chipTitle, chip(0)))
        assertEquals("File list 1 / 2", text(R.id.queueLine))
    }

    @Test fun bookmarkListPlaysTheChosenBookmarksInOrder() {
        svc.setFile(0, ref(Fixtures.wav(file("a.wav"), ms = 300))); svc.saveBookmark("First")
        svc.setFile(0, ref(Fixtures.wav(file("b.wav"), ms = 300))); svc.saveBookmark("Second")
        click(R.id.navLists); click(R.id.segBookmarks)
        assertEquals("Add bookmarks", text(R.id.btnQueueAdd))
        click(R.id.btnQueueAdd); button(BUTTON_POSITIVE)
        assertEquals("Choose at least one", toast())
        click(R.id.btnQueueAdd); item(1); button(BUTTON_POSITIVE)
        // The neutral button appends every bookmark in saved order, which gives Second, First,
        // Second together with the earlier pick.
        click(R.id.btnQueueAdd); button(BUTTON_NEUTRAL)
        assertEquals(listOf("Second", "First", "Second"), svc.lib.bookmarkQueue.map { id -> svc.lib.bookmarks.first { it.id == id }.name })
        click(R.id.btnQueuePlay)
        assertEquals("Bookmark: Second", text(R.id.comboSub))
        assertEquals("Bookmark list 1 / 3", text(R.id.queueLine))
        ended()
        assertEquals("Bookmark: First", text(R.id.comboSub))
        // Going back from the second entry returns to the first.
        click(R.id.btnPrev)
        assertEquals("Bookmark list 1 / 3", text(R.id.queueLine))
    }

    @Test fun rowMenuMovesAndRemovesClearAndLeaveAct() {
        addFiles(Fixtures.wav(file("a.wav")), Fixtures.wav(file("b.wav")), Fixtures.wav(file("c.wav")))
        row(R.id.queueList, 0)
        // Moving the playing row down makes the queue index follow it from 0 to 1.
        row(R.id.queueList, 0, long = true); item(1)
        assertEquals(listOf("b.wav", "a.wav", "c.wav"), names())
        assertEquals(1, svc.lib.queueIndex)
        // Removing a row before the playing one shifts the index back to 0.
        row(R.id.queueList, 0, long = true); item(2)
        assertEquals(listOf("a.wav", "c.wav"), names())
        assertEquals(0, svc.lib.queueIndex)
        click(R.id.btnExitQueue)
        assertEquals(QueueMode.NONE, svc.lib.queueMode)
        assertEquals("", text(R.id.queueLine))
        click(R.id.btnQueueClear)
        assertEquals("Clear the file list?", shadowOf(dialog()).message)
        button(BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), names())
        assertEquals("The file list is empty", text(R.id.queueEmpty))
    }
}
