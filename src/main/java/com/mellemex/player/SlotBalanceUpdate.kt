/*
 * Returns a slot config copy with balance set to b, other fields unchanged.
 */
package com.mellemex.player

import com.mellemex.player.model.SlotConfig

class SlotBalanceUpdate(private val b: Double) : (SlotConfig) -> SlotConfig { override fun invoke(it: SlotConfig) = it.copy(balance = b) }
