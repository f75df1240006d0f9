/*
 * Drives the bookmarks page end to end: a saved bookmark is loaded, edited and saved over, then
 * renamed, overwritten with the current decks and deleted. Each step is checked in the service's
 * bookmark list and the on-screen labels.
 */
package com.mellemex.player

import android.content.DialogInterface.BUTTON_POSITIVE
import org.junit.Assert.assertEquals
import org.junit.Test

class BookmarksTest : AppTest() {
    @Test fun savesLoadsRenamesOverwritesAndDeletes() {
        pickAudio(0, Fixtures.wav(file("a.wav")))
        click(R.id.navBookmarks)
        assertEquals("No bookmarks yet\nSave the two decks as a bookmark to load them again later.", text(R.id.bookmarkEmpty))
        // A blank name is accepted and replaced by a name built from the loaded deck, as the toast
        // shows.
        click(R.id.btnSaveBookmark); type("  "); button(BUTTON_POSITIVE)
        assertEquals("Saved \"a (single)\"", toast())
        pickAudio(1, Fixtures.flac(file("b.flac")))
        click(R.id.btnSaveBookmark); type("Second"); button(BUTTON_POSITIVE)
        assertEquals(listOf("a (single)", "Second"), svc.lib.bookmarks.map { it.name })
        assertEquals("Bookmark: Second", text(R.id.comboSub))
        // Loading the first bookmark clears deck B, because that bookmark was saved before the
        // FLAC was picked.
        row(R.id.bookmarkList, 0)
        assertEquals("a (single)", text(R.id.comboTitle))
        assertEquals("No file", text(R.id.chipTitle, chip(1)))
        // Changing the gain of the loaded bookmark marks it as changed until it is saved over.
        svc.setGain(0, -3.0); idle()
        assertEquals("Bookmark: a (single) (changed)", text(R.id.comboSub))
        click(R.id.btnSave); button(BUTTON_POSITIVE)
        assertEquals("Saved changes to \"a (single)\"", toast())
        assertEquals(-3.0, svc.lib.bookmarks[0].combo.a.gainDb, 0.0)
        assertEquals("Bookmark: a (single)", text(R.id.comboSub))
        row(R.id.bookmarkList, 0, long = true); item(0); type("Renamed"); button(BUTTON_POSITIVE)
        assertEquals("Renamed", svc.lib.bookmarks[0].name)
        // Row menu item 1 stores the current decks into that bookmark.
        row(R.id.bookmarkList, 1, long = true); item(1)
        assertEquals(svc.lib.current, svc.lib.bookmarks[1].combo)
        row(R.id.bookmarkList, 1, long = true); item(2); button(BUTTON_POSITIVE)
        assertEquals("Deleted \"Second\"", toast())
        assertEquals(listOf("Renamed"), svc.lib.bookmarks.map { it.name })
        assertEquals(1, view<android.widget.ListView>(R.id.bookmarkList).adapter.count)
    }
}
