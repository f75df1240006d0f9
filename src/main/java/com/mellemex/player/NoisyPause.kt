/*
 * Pauses playback when invoked as the noisy-broadcast handler.
 */
package com.mellemex.player

/** noisy 广播到达时暂停播放 */
class NoisyPause(private val service: PlaybackService) : () -> Unit {
    override fun invoke() = service.pause()
}
