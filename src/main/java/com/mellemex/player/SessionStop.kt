/*
 * Treats a media session stop request the same as pause.
 */
package com.mellemex.player

/** 媒体会话请求停止：仅暂停 */
class SessionStop(private val service: PlaybackService) : () -> Unit {
    override fun invoke() = service.pause()
}
