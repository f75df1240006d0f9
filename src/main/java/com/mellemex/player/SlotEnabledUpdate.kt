/*
 * Slot config updater that copies the config with only enabled changed.
 */
package com.mellemex.player

import com.mellemex.player.model.SlotConfig

/** 槽配置更新：设置是否启用 */
class SlotEnabledUpdate(private val on: Boolean) : (SlotConfig) -> SlotConfig {
    override fun invoke(it: SlotConfig) = it.copy(enabled = on)
}
