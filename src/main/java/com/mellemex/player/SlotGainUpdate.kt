/*
 * Copies a slot config with only gainDb replaced by the given value.
 */
package com.mellemex.player

import com.mellemex.player.model.SlotConfig

class SlotGainUpdate(private val db: Double) : (SlotConfig) -> SlotConfig { override fun invoke(it: SlotConfig) = it.copy(gainDb = db) }
