package com.mellemex.player

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import com.mellemex.player.model.Bookmark
import com.mellemex.player.model.Combo
import com.mellemex.player.model.FileRef
import com.mellemex.player.model.Library
import com.mellemex.player.model.Relinker
import com.mellemex.player.model.SlotConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class BackupTest : AppTest() {
    private fun library() {
        svc.setFile(0, ref(Fixtures.wav(file("Music/Old/a.wav")))); svc.saveBookmark("One")
        svc.setFile(0, ref(Fixtures.wav(file("Music/Old/b.wav")))); svc.saveBookmark("Two")
        svc.addFiles(listOf(ref(file("Music/Old/a.wav")), ref(Fixtures.wav(file("gone.wav")))))
        click(R.id.navLists)
    }

    private fun backup(): File {
        click(R.id.btnBackup)
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("mellemex-backup-"))
        return file("backup.json").also { answer(it) }
    }

    @Test fun backupHoldsTheBookmarksAndLists() {
        library()
        val o = JSONObject(backup().readText())
        assertEquals("Backup saved", toast())
        assertEquals(listOf("One", "Two"), Library.fromJson(o).bookmarks.map { it.name })
        assertEquals(listOf("a.wav", "gone.wav"), Library.fromJson(o).fileQueue.map { it.name })
    }

    @Test fun restoreMergesReplacesAndRefusesOtherFiles() {
        library()
        val saved = backup(); val whole = svc.lib
        svc.deleteBookmark(svc.lib.bookmarks[0].id)
        click(R.id.btnRestore); answer(saved); button(BUTTON_POSITIVE)
        assertEquals("Merged; bookmarks in the library: 2", toast())
        assertEquals(listOf("Two", "One"), svc.lib.bookmarks.map { it.name })
        click(R.id.btnRestore); answer(saved); button(BUTTON_NEUTRAL)
        assertEquals(whole, svc.lib)
        file("gone.wav").delete()
        click(R.id.btnRestore); answer(saved); button(BUTTON_NEUTRAL)
        assertEquals("Restored: 2 bookmarks, 2 files in the list\nFiles that can't be opened: 1; relink them", toast())
        click(R.id.btnRestore); answer(file("notes.txt").apply { writeText("{\"app\": \"else\"}") }); button(BUTTON_POSITIVE)
        assertEquals("This file is not a backup", toast())
        assertEquals(whole, svc.lib)
    }

    @Test fun relinkRepairsMovedFilesAndCountsTheRest() {
        library()
        file("gone.wav").delete()
        assertTrue(file("Music/Old").renameTo(file("Moved/New")))
        click(R.id.btnRelink); button(BUTTON_POSITIVE); answer(file("Moved"))
        assertEquals("Files relinked: 2; 1 still missing", toast())
        assertEquals("primary:Moved/New/a.wav", svc.lib.fileQueue[0].relPath)
        assertTrue(svc.canOpen(svc.lib.bookmarks[1].combo.a.file!!.uri))
        assertEquals("b", text(R.id.chipTitle, chip(0)))
    }

    @Test fun relinkerPrefersTheLongestPathTailAndRefusesTies() {
        val r = Relinker(listOf(Triple("primary:X/Live/s.wav", "u1", "S.wav"), Triple("primary:Y/Studio/s.wav", "u2", "s.wav"),
            Triple("primary:Z/only.wav", "u3", "only.wav")))
        assertEquals("u2", r.find(FileRef("old", "s.wav", "primary:Music/Studio/s.wav"))!!.uri)
        assertNull(r.find(FileRef("old", "s.wav", "primary:Music/Other/s.wav")))
        assertEquals("u1", r.find(FileRef("old", "s.wav", "primary:Live/s.wav"))!!.uri)
        assertNull(r.find(FileRef("old", "s.wav", null)))
        assertEquals("primary:Z/only.wav", r.find(FileRef("old", "only.wav", null))!!.relPath)
        assertNull(r.find(FileRef("old", "none.wav", null)))
    }

    @Test fun mergeAddsUnknownAndRemapKeepsLyrics() {
        val a = FileRef("ua", "a.wav", lrc = FileRef("ul", "a.lrc")); val b = FileRef("ub", "b.wav")
        val one = Bookmark("1", "One", Combo(SlotConfig(a))); val two = Bookmark("2", "Two", Combo())
        val here = Library(bookmarks = listOf(one), bookmarkQueue = listOf("1"), fileQueue = listOf(a))
        val merged = here.merge(Library(bookmarks = listOf(one.copy(name = "Other"), two), bookmarkQueue = listOf("2", "x"), fileQueue = listOf(a, b, b)))
        assertEquals(listOf("One", "Two"), merged.bookmarks.map { it.name })
        assertEquals(listOf("1", "2"), merged.bookmarkQueue)
        assertEquals(listOf("ua", "ub", "ub"), merged.fileQueue.map { it.uri })
        val moved = merged.remap(RelinkRemap(hashMapOf("ua" to FileRef("na", "a.wav"), "ul" to FileRef("nl", "a.lrc"))))
        assertEquals("na", moved.bookmarks[0].combo.a.file!!.uri)
        assertEquals("nl", moved.fileQueue[0].lrc!!.uri)
        assertEquals("ub", moved.fileQueue[1].uri)
    }
}
