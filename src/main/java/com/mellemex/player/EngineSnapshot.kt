package com.mellemex.player

import com.mellemex.player.model.Library
import com.mellemex.player.model.QueueMode
import com.mellemex.player.model.Repeat

/**
 * Immutable snapshot of engine + UI state.
 */
data class EngineSnapshot(
    val outputRate: Int, val outputRunning: Boolean, val outputMode: String,
    val bufferMs: Int, val limiterHits: Int, val xruns: Int, val outputError: String,
    val standardMode: Boolean, val playing: Boolean,
    val slots: List<SlotSnapshot>, val comboName: String,
    val bookmarkName: String?, val bookmarkDirty: Boolean,
    val queueMode: QueueMode, val queueIndex: Int, val queueSize: Int, val repeat: Repeat,
    val lib: Library, val libVersion: Int,
    val message: String?, val messageId: Int,
)
