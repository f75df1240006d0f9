/*
 * Finds unopenable library files, asks a Relinker built from the entries for replacements, remaps
 * the library with them, reapplies the current combination and toasts the result.
 */
package com.mellemex.player

import com.mellemex.player.model.FileRef
import com.mellemex.player.model.Relinker

/** 文件夹批量重新关联的执行：建映射表 → 换引用 → 报告已修复/仍缺失 */
class RelinkAction(private val entries: List<Triple<String, String, String>>, private val service: PlaybackService) : () -> Unit {
    override fun invoke() {
        val relinker = Relinker(entries)
        // Only unopenable files, deduplicated by URI, are candidates.
        val missingFiles = service.lib.allFiles().distinctBy { it.uri }.filter { !service.canOpen(it.uri) }
        var fixed = 0
        val map = HashMap<String, FileRef>()
        for (f in missingFiles) {
            // Unmatched files stay out of the map and are reported as left.
            val hit = relinker.find(f) ?: continue
            map[f.uri] = hit; fixed++
        }
        service.lib = service.lib.remap(RelinkRemap(map))
        service.applyCurrent()
        val left = missingFiles.size - fixed
        // For example, 5 missing with 3 fixed shows the fixed text followed by the left text for
        // 2.
        val msg = if (missingFiles.isEmpty()) service.getString(R.string.toast_relink_ok_all)
        else service.getString(R.string.toast_relink_fixed, fixed) +
            if (left > 0) service.getString(R.string.toast_relink_left, left) else ""
        service.toast(msg)
        service.changed()
    }
}
