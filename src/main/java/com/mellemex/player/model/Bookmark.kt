package com.mellemex.player.model

import org.json.JSONObject
import java.util.UUID

/** A saved combination under a name. */
data class Bookmark(val id: String, val name: String, val combo: Combo) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("combo", combo.toJson())

    companion object {
        fun newId(): String = UUID.randomUUID().toString()

        fun fromJson(o: JSONObject): Bookmark =
            Bookmark(o.optString("id").ifEmpty { newId() }, o.optString("name"), Combo.fromJson(o.optJSONObject("combo")))
    }
}
