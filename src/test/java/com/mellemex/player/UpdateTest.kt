/*
 * Runs the update flow against a local release server that serves the built resources file under a
 * chosen tag. The server's address is passed through a system property, which the cleanup clears
 * after each test. The tests cover the manual check and its dialogs, the install permission
 * detour, a download that fails verification, a stopped server, the launch check, and version and
 * release parsing.
 */
package com.mellemex.player

import android.content.DialogInterface.BUTTON_POSITIVE
import android.provider.Settings
import com.mellemex.player.update.Updater
import com.mellemex.stubs.Host
import com.mellemex.stubs.ReleaseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class UpdateTest : AppTest() {
    private var server: ReleaseServer? = null

    private fun serve(tag: String) {
        server = ReleaseServer(File("target/resources.ap_"), tag).start()
        System.setProperty("mellemex.update.api", server!!.apiUrl)
    }

    @After fun stop() { server?.stop(); System.clearProperty("mellemex.update.api") }

    private fun title() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
    /**
     * Resetting first lets a new dialog be told apart from the dialogs of earlier checks.
     */
    private fun check() { ShadowAlertDialog.reset(); click(R.id.navLists); click(R.id.btnCheckUpdate) }

    @Test fun checkOffersANewerReleaseAndItsDownloadIsVerified() {
        assertEquals("Version 1.0.0", text(R.id.versionText))
        serve("v2.0.0")
        // Without install permission, accepting the offer leads to a permission dialog and then to
        // the system screen for unknown app sources.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        check()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Version v2.0.0 is available", title())
        assertTrue(shadowOf(dialog()).message.toString().contains("Changes\n- Release v2.0.0\n"))
        button(BUTTON_POSITIVE)
        assertEquals("Permission needed", title())
        button(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        check()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        button(BUTTON_POSITIVE)
        until { title() == "Update failed" }
        assertEquals("The downloaded file is not a valid app package", shadowOf(dialog()).message.toString())
        // The download was saved in full under the cache folder, even though it then failed as a
        // package.
        assertEquals(File("target/resources.ap_").length(), File(activity.cacheDir, "updates/duoplayer-v2.0.0.apk").length())
        // A download that ends after its activity is closed leaves that activity's dialogs alone.
        check(); until { ShadowAlertDialog.getLatestAlertDialog() != null }
        dialog().getButton(BUTTON_POSITIVE).performClick(); activity.finish()
        Thread.sleep(1000); idle()
        assertEquals("Downloading v2.0.0", title())
    }

    @Test fun olderReleaseIsTheLatestAndAStoppedServerFails() {
        serve("0.9")
        check()
        // A 0.9 tag is older than 1.0.0, so the check ends in a toast rather than a dialog.
        until { toast() == "1.0.0 is the latest version" }
        server!!.stop()
        check()
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Update check failed", title())
    }

    @Test fun automaticCheckRunsOnLaunchUntilTurnedOff() {
        serve("v3")
        click(R.id.navLists); click(R.id.btnAutoUpdate)
        assertEquals("Automatic check: on", text(R.id.btnAutoUpdate))
        Host.start(docs)
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Version v3 is available", title())
        val prefs = activity.getSharedPreferences("update", 0)
        // lastCheck is zeroed so that any later check would show up as a newly stored time.
        prefs.edit().putLong("lastCheck", 0).commit()
        click(R.id.btnAutoUpdate)
        assertEquals("Automatic check: off", text(R.id.btnAutoUpdate))
        // With automatic checks off, a new launch leaves lastCheck at 0.
        Host.start(docs); Thread.sleep(300); idle()
        assertEquals(0L, prefs.getLong("lastCheck", 0))
    }

    @Test fun versionsAndReleaseParsing() {
        assertTrue(Updater.isNewer("v1.2", "1.1.9")); assertFalse(Updater.isNewer("1.2", "1.2.0"))
        // 1.2 and 1.2.0 compare as equal, beta is not newer than 0.1, and the prefix and suffix of
        // V2.0-rc1 do not stop it beating 1.9.
        assertFalse(Updater.isNewer("beta", "0.1")); assertTrue(Updater.isNewer("V2.0-rc1", "1.9"))
        val sha = "AB".repeat(32)
        // The 64 hex characters in the body become the checksum in lowercase, the .txt asset is
        // skipped, and with no separate name the title repeats the tag.
        val r = Updater.parseRelease("""{"tag_name":"v2","body":"x\nAPK SHA-256: `$sha`","assets":[{"name":"n.txt"},{"name":"p.apk","size":5,"browser_download_url":"http://h/p.apk"}]}""")!!
        assertEquals(listOf("v2", "v2", "p.apk", sha.lowercase()), listOf(r.tag, r.title, r.apkName, r.sha256))
        assertEquals("http://h/p.apk", r.apkUrl)
        // A draft, or a release without an .apk asset, parses to null.
        assertNull(Updater.parseRelease("""{"draft":true,"assets":[{"name":"p.apk"}]}"""))
        assertNull(Updater.parseRelease("""{"assets":[{"name":"p.zip"}]}"""))
        // A checksum that is too short is dropped without failing the parse; the apk url joins the
        // mirror base and the apk name, and four urls are listed.
        val d = Updater.parseDist("""{"tag":"v3","apk":"p.apk","sha256":"short"}""", Updater.MIRRORS[1])!!
        assertEquals(Updater.MIRRORS[1] + "p.apk", d.apkUrl)
        assertEquals(4, d.apkUrls.size); assertNull(d.sha256)
        assertNull(Updater.parseDist("""{"tag":"v3","apk":"p.zip"}""", Updater.MIRRORS[0]))
    }
}
