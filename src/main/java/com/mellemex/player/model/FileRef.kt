package com.mellemex.player.model

import org.json.JSONObject

/** A file picked by the user: its content URI, display name, document path and attached lyrics. */
data class FileRef(
    val uri: String,
    val name: String,
    val relPath: String? = null,
    val lrc: FileRef? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("uri", uri)
        .put("name", name).also { o ->
            relPath?.let { o.put("relPath", it) }
            lrc?.let { o.put("lrc", it.toJson()) }
        }

    companion object {
        fun fromJson(o: JSONObject?): FileRef? {
            val uri = o?.optString("uri").orEmpty()
            if (o == null || uri.isEmpty()) return null
            return FileRef(uri, o.optString("name"), o.optString("relPath").ifEmpty { null }, fromJson(o.optJSONObject("lrc")))
        }
    }
}
