package com.mellemex.player.model

import org.json.JSONObject

/** The settings of both decks together. */
data class Combo(val a: SlotConfig = SlotConfig(), val b: SlotConfig = SlotConfig()) {
    fun toJson(): JSONObject = JSONObject().put("a", a.toJson()).put("b", b.toJson())

    companion object {
        fun fromJson(o: JSONObject?): Combo =
            Combo(SlotConfig.fromJson(o?.optJSONObject("a")), SlotConfig.fromJson(o?.optJSONObject("b")))
    }
}
