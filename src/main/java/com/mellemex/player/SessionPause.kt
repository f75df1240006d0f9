/*
 * Pauses playback when the media session asks to pause.
 */
package com.mellemex.player

/** 媒体会话请求暂停 */
class SessionPause(private val service: PlaybackService) : () -> Unit {
    override fun invoke() = service.pause()
}
