/*
 * Sets the slot file; non-null enables the slot, null keeps enabled unchanged.
 */
package com.mellemex.player

import com.mellemex.player.model.FileRef
import com.mellemex.player.model.SlotConfig

class SlotFileUpdate(private val f: FileRef?) : (SlotConfig) -> SlotConfig { override fun invoke(it: SlotConfig) = it.copy(file = f, enabled = it.enabled || f != null) }
