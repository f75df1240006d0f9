/*
 * Copies a slot config with only the loop flag set to on.
 */
package com.mellemex.player

import com.mellemex.player.model.SlotConfig

class SlotLoopUpdate(private val on: Boolean) : (SlotConfig) -> SlotConfig { override fun invoke(it: SlotConfig) = it.copy(loop = on) }
