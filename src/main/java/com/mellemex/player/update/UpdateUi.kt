/*
 * Runs the app's self-update from an Activity. checkOnLaunch filters on the stored auto flag and
 * last-check time before calling check, which fetches the latest release on a worker thread and
 * then, on the main Looper, shows a toast, the offer dialog or a failure dialog. Accepting an
 * offer goes through ensureInstallAllowed to download, which shows progress, verifies the APK and
 * hands it to the system installer through ApkProvider. check and download share one busy flag, so
 * a new job is ignored while either is running. Persistent state lives in the private "update"
 * preferences under the keys auto, lastCheck and skip.
 */
package com.mellemex.player.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import com.mellemex.player.R

/**
 * The self-update dialogs: silent launch check (rate-limited, skipped versions
 * are not offered again) and the interactive "Check for updates" flow.
 *
 * Thread model: network + download run on a plain worker thread, every state
 * change and dialog is posted back to the main Looper.
 */
class UpdateUi(private val activity: Activity, private val dialogTheme: Int) {

    private val prefs: SharedPreferences =
        activity.getSharedPreferences("update", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the calling thread and cleared first thing in the posted result handler, before the
     * closed-activity test, so a destroyed activity cannot leave it stuck at true.
     */
    @Volatile private var busy = false

    /**
     * Defaults to true when never written; apply() persists asynchronously.
     */
    var autoCheck: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) {
            prefs.edit().putBoolean("auto", v).apply()
        }

    val currentVersion: String get() = Updater.currentVersionName(activity)

    // ---- launch-time silent check -------------------------------------------

    fun checkOnLaunch() {
        if (!autoCheck) return
        // The 0L default makes the very first launch always pass the interval test.
        val last = prefs.getLong("lastCheck", 0L)
        // At most one automatic check every 20 hours.
        if (System.currentTimeMillis() - last < 72_000_000L) return
        // A non-manual check shows nothing for "no release", "up to date" or errors; only an offer
        // dialog can appear.
        check(manual = false)
    }

    // ---- interactive check --------------------------------------------------

    fun check(manual: Boolean) {
        if (busy) return
        busy = true
        if (manual) toast(str(R.string.upd_checking))
        Thread {
            val result = runCatching { Updater.fetchLatest() }
            main.post {
                busy = false
                // Returning here also skips the lastCheck write, so the next launch checks again.
                if (activity.isFinishing || activity.isDestroyed) return@post
                // Written on failure too, so a failed silent check still waits out the full
                // interval.
                prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
                val latest = result.getOrNull()
                if (result.isSuccess) {
                    val skipped = prefs.getString("skip", null)
                    when {
                        latest == null ->
                            if (manual) toast(str(R.string.upd_none_published))
                        !Updater.isNewer(latest.tag, currentVersion) ->
                            if (manual) toast(str(R.string.upd_latest, currentVersion))
                        // The skip only filters silent checks: if skip holds the latest tag,
                        // launch checks stay quiet, but a manual check still offers it.
                        manual || latest.tag != skipped -> offer(latest)
                    }
                }
                // On a silent check the error is dropped without any message.
                result.exceptionOrNull()?.let { e ->
                    if (manual) {
                        AlertDialog.Builder(activity, dialogTheme)
                            .setTitle(str(R.string.upd_check_failed))
                            .setMessage(
                                str(R.string.upd_check_failed_msg, describe(e)))
                            .setPositiveButton(str(R.string.upd_open_mirror)) { _, _ ->
                                openMirror()
                            }
                            .setNeutralButton(str(R.string.upd_open_page)) { _, _ ->
                                openReleases()
                            }
                            .setNegativeButton(str(R.string.close), null)
                            .show()
                    }
                }
            }
        }.start()
    }

    private fun offer(r: Updater.Release) {
        // Example: apkSize 15_728_640 gives 15.0, so " · 15.0 MB"; zero or negative sizes add
        // nothing.
        val size = if (r.apkSize > 0)
            " · %.1f MB".format(r.apkSize / 1_048_576.0) else ""
        AlertDialog.Builder(activity, dialogTheme)
            .setTitle(str(R.string.upd_found, r.tag))
            .setMessage(
                str(R.string.upd_current, currentVersion, size) + "\n\n" +
                    plainNotes(r.notes).take(1500).ifEmpty { r.title })
            .setPositiveButton(str(R.string.upd_download_install)) { _, _ ->
                ensureInstallAllowed { download(r) }
            }
            .setNeutralButton(str(R.string.upd_skip)) { _, _ ->
                prefs.edit().putString("skip", r.tag).apply()
            }
            .setNegativeButton(str(R.string.upd_later), null)
            .show()
    }

    /** Runs [then] if this app may request installs; otherwise offers the settings screen. */
    private fun ensureInstallAllowed(then: () -> Unit) {
        // When permission is missing, then is not run even after the user grants it in settings,
        // so Download must be chosen again.
        if (activity.packageManager.canRequestPackageInstalls()) {
            then()
            return
        }
        AlertDialog.Builder(activity, dialogTheme)
            .setTitle(str(R.string.upd_need_perm_title))
            .setMessage(str(R.string.upd_need_perm_msg, str(R.string.app_name)))
            .setPositiveButton(str(R.string.upd_go_settings)) { _, _ ->
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
            }
            .setNegativeButton(str(R.string.cancel), null)
            .show()
    }

    private fun download(r: Updater.Release) {
        if (busy) return
        busy = true
        // Not cancelable, so it stays up until the result handler dismisses it.
        val dlg = AlertDialog.Builder(activity, dialogTheme)
            .setTitle(str(R.string.upd_downloading, r.tag))
            .setMessage(str(R.string.upd_preparing))
            .setCancelable(false)
            .show()
        Thread {
            val result = runCatching {
                // Example: done 5_242_880 of total 10_485_760 gives "5.0", "10.0" and 50 percent.
                // A total of zero or less switches to the unknown-size text.
                val apk = Updater.download(activity, r) { done, total, host ->
                    // Called off the main thread — hop before touching the dialog.
                    val line = if (total > 0) str(R.string.upd_progress,
                        "%.1f".format(done / 1_048_576.0),
                        "%.1f".format(total / 1_048_576.0),
                        (done * 100 / total).toInt())
                    else str(R.string.upd_progress_unknown,
                        "%.1f".format(done / 1_048_576.0))
                    val text = line + "\n" + str(R.string.upd_source, host)
                    main.post { dlg.setMessage(text) }
                }
                // Verify the APK before handing it to the installer.
                Updater.verify(activity, apk)?.let { reason ->
                    throw UpdateException(reason)
                }
                apk
            }
            main.post {
                busy = false
                // A closed activity's window is gone: neither dismiss its dialog nor show another.
                if (activity.isFinishing || activity.isDestroyed) return@post
                // Dismissed before either branch, so success and failure both remove the progress
                // dialog.
                dlg.dismiss()
                result.getOrNull()?.let { apk ->
                    val view = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(ApkProvider.uriFor(apk), ApkProvider.MIME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // startActivity can throw, for example when no app handles the intent; the
                    // failure shows a toast instead of crashing.
                    runCatching { activity.startActivity(view) }
                        .onFailure {
                            toast(str(R.string.upd_installer_failed, it.message ?: ""))
                        }
                }
                result.exceptionOrNull()?.let { e ->
                    AlertDialog.Builder(activity, dialogTheme)
                        .setTitle(str(R.string.upd_failed))
                        .setMessage(describe(e))
                        .setPositiveButton(str(R.string.upd_open_mirror)) { _, _ -> openMirror() }
                        .setNeutralButton(str(R.string.upd_open_page)) { _, _ -> openReleases() }
                        .setNegativeButton(str(R.string.close), null)
                        .show()
                }
            }
        }.start()
    }

    // ---- helpers --------------------------------------------------------------

    /** Strips simple markdown (headings, code ticks, bold) down to plain text for a dialog. */
    private fun plainNotes(md: String): String =
        md.substringBefore("\n---")
            .lines().joinToString("\n") {
                // Only heading markers at line start are removed. Anything from the first line
                // beginning with "---" is dropped earlier by substringBefore. Example: "## Fixes"
                // becomes "Fixes" and "**new**" becomes "new".
                it.trimEnd().replace(Regex("^#{1,6}\\s*"), "")
                    .replace("`", "").replace("**", "")
            }
            .replace(Regex("\n{3,}"), "\n\n").trim()

    /**
     * Also reachable from both failure dialogs; if no activity can open the page, the toast shows
     * the address instead.
     */
    fun openMirror() {
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse(Updater.MIRROR_PAGE)))
        }.onFailure {
            toast(str(R.string.upd_no_browser, Updater.MIRROR_PAGE))
        }
    }

    fun openReleases() {
        runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse(Updater.RELEASES_PAGE)))
        }.onFailure {
            toast(str(R.string.upd_no_browser, Updater.RELEASES_PAGE))
        }
    }

    /** String resource with format args. */
    private fun str(id: Int, vararg args: Any?): String =
        activity.getString(id, *args)

    /**
     * An UpdateException carries a string resource and an optional argument. Any other error shows
     * its message, or its class name when the message is null.
     */
    private fun describe(e: Throwable): String = when (e) {
        is UpdateException -> if (e.arg.isEmpty()) str(e.res) else str(e.res, e.arg)
        else -> e.message ?: e::class.java.simpleName
    }

    /**
     * Always uses the long toast duration.
     */
    private fun toast(s: String) = Toast.makeText(activity, s, Toast.LENGTH_LONG).show()
}
