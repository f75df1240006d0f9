/*
 * Tests the playback service both directly and through the activity. It covers media session
 * callbacks, notification actions and the noisy-audio broadcast acting on a playing file list, and
 * a second service instance reading back the saved library. It also covers the list index helpers
 * used when rows move or are removed, and next and previous at list edges and outside a list.
 */
package com.mellemex.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import com.mellemex.player.model.Library
import com.mellemex.player.model.QueueMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    /** The callback the service gave its media session, as the system would call it. */
    private fun sessionCallback(): MediaSession.Callback {
        fun field(o: Any, c: Class<*>, n: String): Any = c.getDeclaredField(n).apply { isAccessible = true }.get(o)!!
        // The service's session holds a wrapper in its mCallback field, and that wrapper keeps the
        // real callback in its own field of the same name.
        val handler = field(field(svc, PlaybackService::class.java, "session"), MediaSession::class.java, "mCallback")
        return field(handler, handler.javaClass, "mCallback") as MediaSession.Callback
    }

    @Test fun mediaSessionNotificationAndUnplugActOnThePlayer() {
        svc.addFiles(listOf(ref(Fixtures.wav(file("a.wav"))), ref(Fixtures.wav(file("b.wav")))))
        svc.playList(QueueMode.FILES, 0); idle()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("a (single)", n.extras.getString(Notification.EXTRA_TITLE))
        val controls = sessionCallback()
        controls.onPause(); idle()
        assertFalse(svc.playing)
        controls.onPlay(); idle()
        assertTrue(svc.playing)
        controls.onSkipToNext(); idle()
        assertEquals("b", text(R.id.chipTitle, chip(0)))
        // Action 1 of the latest foreground notification is play or pause; its saved intent is fed
        // back to onStartCommand, as a tap would send it.
        val pause = shadowOf(svc).lastForegroundNotification.actions[1]
        assertEquals("Pause", pause.title)
        svc.onStartCommand(shadowOf(pause.actionIntent).savedIntent, 0, 1); idle()
        assertFalse(svc.playing)
        val play = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(PlaybackService.NOTIF_ID).actions[1]
        assertEquals("Play", play.title)
        svc.onStartCommand(shadowOf(play.actionIntent).savedIntent, 0, 3); idle()
        assertTrue(svc.playing)
        activity.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle()
        assertFalse(svc.playing)
        assertEquals("▶", text(R.id.btnPlay))
        svc.onStartCommand(Intent(PlaybackService.ACTION_PREV), 0, 2); idle()
        assertEquals("a", text(R.id.chipTitle, chip(0)))
    }

    @Test fun aNewServiceShowsTheLibraryTheLastOneSaved() {
        svc.setFile(0, ref(Fixtures.wav(file("a.wav"))))
        svc.saveBookmark("Kept")
        // A fresh service built after the save loads an equal library, bookmarks included.
        val next = Robolectric.buildService(PlaybackService::class.java).create().get()
        assertEquals(listOf("Kept"), next.lib.bookmarks.map { it.name })
        assertEquals(svc.lib, next.lib)
    }

    @Test fun listIndexRules() {
        val l = listOf("a", "b", "c")
        assertEquals(listOf("b", "c", "a"), l.moved(0, 2))
        // The expectations fit a second argument that is an offset: 2 + 1 = 3 lies past the end,
        // so the same list instance comes back, as it does when removing index 3.
        assertSame(l, l.moved(2, 1)); assertSame(l, l.removedAt(3))
        assertEquals(listOf("a", "c"), l.removedAt(1))
        val lib = Library(fileQueue = listOf(ref(file("x")), ref(file("y")), ref(file("z"))), queueMode = QueueMode.FILES, queueIndex = 1)
        // With index 1 playing, removing row 0 shifts it to 0, removing row 1 itself gives -1, and
        // removing row 2 leaves it at 1; another mode's removal leaves it alone.
        assertEquals(0, lib.fixIndex(QueueMode.FILES, 0).queueIndex)
        assertEquals(-1, lib.fixIndex(QueueMode.FILES, 1).queueIndex)
        assertEquals(1, lib.fixIndex(QueueMode.FILES, 2).queueIndex)
        assertEquals(1, lib.fixIndex(QueueMode.BOOKMARKS, 0).queueIndex)
        // Moving the playing row 1 by one takes the index to 2, moving row 0 onto it pushes it to
        // 0, and an out-of-range move leaves it at 1.
        assertEquals(2, lib.followMove(QueueMode.FILES, 1, 1).queueIndex)
        assertEquals(0, lib.followMove(QueueMode.FILES, 0, 1).queueIndex)
        assertEquals(1, lib.followMove(QueueMode.FILES, 2, 1).queueIndex)
        // Leaving a queue resets the mode only when that queue is the active one.
        assertEquals(QueueMode.NONE, lib.leaveQueue(QueueMode.FILES).queueMode)
        assertEquals(QueueMode.FILES, lib.leaveQueue(QueueMode.BOOKMARKS).queueMode)
    }

    @Test fun nextAndPrevOutsideAListAndAtTheEdges() {
        svc.setFile(0, ref(Fixtures.wav(file("a.wav")))); click(R.id.btnPlay); click(R.id.btnNext)
        assertEquals("Not playing a list", toast())
        assertTrue(svc.playing)
        svc.addFiles(listOf(ref(Fixtures.wav(file("a.wav"))), ref(Fixtures.wav(file("b.wav")))))
        svc.playList(QueueMode.FILES, 0); click(R.id.btnPrev)
        assertEquals(0, svc.lib.queueIndex)
        // Without repeat, previous at the first item stays put; after one press of repeat it wraps
        // to the last item, and next wraps back.
        click(R.id.btnRepeat); click(R.id.btnPrev)
        assertEquals(1, svc.lib.queueIndex)
        click(R.id.btnNext)
        assertEquals(0, svc.lib.queueIndex)
    }
}
