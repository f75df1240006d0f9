/*
 * Skips forward with auto = false, marking a manual rather than automatic advance.
 */
package com.mellemex.player

/** 媒体会话请求下一首（非自动切换） */
class SessionSkipNext(private val service: PlaybackService) : () -> Unit {
    override fun invoke() = service.next(auto = false)
}
