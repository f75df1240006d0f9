/*
 * Holds one slot's persisted settings and round-trips them through org.json; toJson and fromJson
 * use the same five keys.
 */
package com.mellemex.player.model

import org.json.JSONObject

/** Persisted configuration for one slot. */
data class SlotConfig(
    val file: FileRef? = null,
    val gainDb: Double = 0.0,
    val balance: Double = 0.0,
    val loop: Boolean = false,
    val enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("gainDb", gainDb)
        .put("balance", balance)
        .put("loop", loop)
        .put("enabled", enabled).also { o ->
            file?.let { o.put("file", it.toJson()) }
        }

    companion object {
        /**
         * A null object, or any missing key, falls back to the default the constructor declares,
         * so partial JSON still loads.
         */
        fun fromJson(o: JSONObject?): SlotConfig = if (o == null) SlotConfig() else SlotConfig(
            file = FileRef.fromJson(o.optJSONObject("file")),
            gainDb = o.optDouble("gainDb", 0.0),
            balance = o.optDouble("balance", 0.0),
            loop = o.optBoolean("loop", false),
            enabled = o.optBoolean("enabled", true),
        )
    }
}
