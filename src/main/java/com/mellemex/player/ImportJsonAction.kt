/*
 * Imports a JSON library backup into the service, either merging it into the current library or
 * replacing it, then toasts bookmark and queue counts plus the number of unopenable files.
 */
package com.mellemex.player

import com.mellemex.player.model.Library
import org.json.JSONObject

/** 从 JSON 文本导入备份：合并或覆盖当前库，并统计缺失文件 */
class ImportJsonAction(private val text: String, private val service: PlaybackService, private val merge: Boolean) : () -> Unit {
    override fun invoke() {
        // Parse failures become null, so malformed text and non-backup JSON share one rejection
        // path.
        val parsed = try { JSONObject(text) } catch (e: Exception) { null }
        if (parsed == null || !Library.isBackup(parsed)) {
            service.toast(service.getString(R.string.toast_bad_backup))
            service.publish(); return
        }
        val imported = Library.fromJson(parsed)
        service.pause()
        service.lib = if (merge) service.lib.merge(imported)
        else imported.copy(standardOutput = service.lib.standardOutput)
        if (!merge) service.applyCurrent()
        // Deduplicating by URI means a file used in several places counts once as missing.
        val allFiles = service.lib.allFiles().distinctBy { it.uri }
        val missing = allFiles.count { !service.canOpen(it.uri) }
        service.toast((if (merge) service.getString(R.string.toast_merged, service.lib.bookmarks.size) else service.getString(R.string.toast_restored, service.lib.bookmarks.size, service.lib.fileQueue.size))
            + if (missing > 0) "\n" + service.getString(R.string.toast_missing_files, missing) else "")
        service.changed()
    }
}
