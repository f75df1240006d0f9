/*
 * Labels slot index 0 as A✓ and 1 as B✓; other indices throw.
 */
package com.mellemex.player

/** 槽位标签：字母 A/B 后加 ✓ */
object SlotLabel : (SlotSnapshot) -> CharSequence {
    override fun invoke(it: SlotSnapshot) = "AB"[it.index] + "✓"
}
