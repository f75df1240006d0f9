@file:JvmName("PlaybackServiceKt")

package com.mellemex.player

import com.mellemex.player.model.Library
import com.mellemex.player.model.QueueMode

/** 把第 [pos] 项按 [delta] 移动，超出边界不动 */
fun <T> List<T>.moved(pos: Int, delta: Int): List<T> {
    val target = pos + delta
    // Both ends must be valid; e.g. size 3, pos 2, delta 1 returns the list unchanged.
    if (pos !in indices || target !in indices) return this
    // Remove then insert at target: [a,b,c].moved(0, 2) gives [b,c,a].
    val m = toMutableList(); val item = m.removeAt(pos); m.add(target, item); return m
}

/** 删去第 [pos] 项，越界不动 */
fun <T> List<T>.removedAt(pos: Int): List<T> {
    // Out-of-range pos returns this same list, not a copy.
    if (pos !in indices) return this
    return toMutableList().apply { removeAt(pos) }
}

/** 删去队列第 [removed] 项后修正当前索引；删的正是当前项则指到 -1 */
fun Library.fixIndex(mode: QueueMode, removed: Int) =
    if (queueMode != mode) this
    else if (removed < queueIndex) copy(queueIndex = queueIndex - 1)
    else if (removed == queueIndex) copy(queueIndex = -1)
    else this

/** 移动第 [pos] 项时，若 queueIndex 指向被交换的两项之一，跟着走 */
fun Library.followMove(mode: QueueMode, pos: Int, delta: Int): Library {
    val queue = if (mode == QueueMode.BOOKMARKS) bookmarkQueue else fileQueue
    if (queueMode != mode) return this
    val target = pos + delta
    // Same bounds check as moved, so index and list change together or not at all.
    if (target !in queue.indices || pos !in queue.indices) return this
    return when (queueIndex) {
        pos -> copy(queueIndex = target)
        target -> copy(queueIndex = pos)
        else -> this
    }
}

/** 脱离队列：若当前在用这个队列，退到"无" */
fun Library.leaveQueue(mode: QueueMode) =
    if (queueMode == mode) copy(queueMode = QueueMode.NONE, queueIndex = -1) else this
