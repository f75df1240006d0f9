package com.mellemex.player.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole playlist: current combo, bookmarks, ordered bookmark queue, ad-hoc file
 * queue and queue/transport flags.
 *
 * Everything is plain data, so the single struct serialises to JSON for backup
 * export/import.
 */
data class Library(
    val current: Combo = Combo(),
    val currentBookmarkId: String? = null,
    val bookmarks: List<Bookmark> = emptyList(),
    val bookmarkQueue: List<String> = emptyList(),
    val fileQueue: List<FileRef> = emptyList(),
    val queueMode: QueueMode = QueueMode.NONE,
    val queueIndex: Int = -1,
    val repeat: Repeat = Repeat.OFF,
    /** Whether the standard output profile is used. */
    val standardOutput: Boolean = false,
) {
    /**
     * A null currentBookmarkId is written as "", which fromJson reads back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("app", "MelleMexPlayer")
        .put("format", FORMAT)
        .put("current", current.toJson())
        .put("currentBookmarkId", currentBookmarkId ?: "")
        .put("bookmarks", JSONArray().also { a -> bookmarks.forEach { a.put(it.toJson()) } })
        .put("bookmarkQueue", JSONArray().also { a -> bookmarkQueue.forEach { a.put(it) } })
        .put("fileQueue", JSONArray().also { a -> fileQueue.forEach { a.put(it.toJson()) } })
        .put("queueMode", queueMode.name)
        .put("queueIndex", queueIndex)
        .put("repeat", repeat.name)
        .put("standardOutput", standardOutput)

    /**
     * Fold another library into this one: bookmarks with unknown ids are appended, the
     * other bookmark queue is appended with entries that reference no bookmark dropped,
     * and files from the other file queue are appended unless their URI is already
     * queued. The current combo, queue mode/position, repeat and output flag stay this
     * one's.
     */
    fun merge(other: Library): Library {
        val ids = bookmarks.map { it.id }.toSet()
        val added = other.bookmarks.filter { it.id !in ids }
        // Queue entries from other are kept when their id is among the merged bookmarks, even if
        // already queued here. File URIs are checked only against this queue, so repeats within
        // other survive.
        return copy(
            bookmarks = bookmarks + added,
            bookmarkQueue = bookmarkQueue + other.bookmarkQueue.filter { id -> (bookmarks + added).any { it.id == id } },
            fileQueue = fileQueue + other.fileQueue.filter { f -> fileQueue.none { it.uri == f.uri } },
        )
    }

    /** Every file (and attached lyrics) referenced by the current combo, bookmarks, or file queue. */
    fun allFiles(): List<FileRef> {
        val out = ArrayList<FileRef>()
        // No deduplication: a shared file appears once per reference, each followed by its lyrics.
        fun add(f: FileRef?) { if (f != null) { out.add(f); f.lrc?.let { out.add(it) } } }
        add(current.a.file); add(current.b.file)
        for (b in bookmarks) { add(b.combo.a.file); add(b.combo.b.file) }
        fileQueue.forEach { add(it) }
        return out
    }

    /** Rewrite every file ref (and its lyrics) through [map]. Refs [map] doesn't know are kept. */
    fun remap(map: (FileRef) -> FileRef?): Library = Library(
        current = remapCombo(map, current),
        currentBookmarkId = currentBookmarkId,
        bookmarks = bookmarks.map { it.copy(combo = remapCombo(map, it.combo)) },
        bookmarkQueue = bookmarkQueue,
        fileQueue = fileQueue.map { remapFile(map, it)!! },
        queueMode = queueMode,
        queueIndex = queueIndex,
        repeat = repeat,
        standardOutput = standardOutput,
    )

    companion object {
        /** Backup format version. */
        const val FORMAT = 2

        fun fromJson(o: JSONObject): Library {
            val bookmarks = o.optJSONArray("bookmarks") ?: JSONArray()
            val queue = o.optJSONArray("bookmarkQueue") ?: JSONArray()
            val fileQueue = o.optJSONArray("fileQueue") ?: JSONArray()
            // Missing arrays read as empty. Unknown or absent enum names fall back to NONE and OFF
            // because valueOf throws, and a missing queueIndex becomes -1.
            return Library(
                current = Combo.fromJson(o.optJSONObject("current")),
                currentBookmarkId = o.optString("currentBookmarkId").ifEmpty { null },
                bookmarks = (0 until bookmarks.length()).map { Bookmark.fromJson(bookmarks.getJSONObject(it)) },
                bookmarkQueue = (0 until queue.length()).map { queue.getString(it) },
                fileQueue = (0 until fileQueue.length()).mapNotNull {
                    // Entries for which FileRef.fromJson returns null are dropped, so indices can
                    // shift relative to the backup.
                    FileRef.fromJson(fileQueue.getJSONObject(it))
                },
                queueMode = runCatching { QueueMode.valueOf(o.optString("queueMode")) }
                    .getOrDefault(QueueMode.NONE),
                queueIndex = o.optInt("queueIndex", -1),
                repeat = runCatching { Repeat.valueOf(o.optString("repeat")) }
                    .getOrDefault(Repeat.OFF),
                standardOutput = o.optBoolean("standardOutput", false),
            )
        }

        /** Quick structural check so import can reject non-backup JSON early. */
        fun isBackup(o: JSONObject): Boolean = o.optString("app") == "MelleMexPlayer"

        private fun remapFile(map: (FileRef) -> FileRef?, f: FileRef?): FileRef? {
            // Non-null input always yields non-null output, so the non-null assertion on the file
            // queue in remap cannot fail.
            if (f == null) return null
            // A null from map keeps the original ref. The lyrics ref is mapped separately and
            // always replaces the lrc on the result, so any lrc that map itself returns is
            // overwritten.
            val mapped = map(f) ?: f
            val lrc = f.lrc?.let { map(it) ?: it }
            return mapped.copy(lrc = lrc)
        }

        private fun remapSlot(map: (FileRef) -> FileRef?, s: SlotConfig): SlotConfig =
            s.copy(file = remapFile(map, s.file))

        private fun remapCombo(map: (FileRef) -> FileRef?, c: Combo): Combo =
            Combo(remapSlot(map, c.a), remapSlot(map, c.b))
    }
}
