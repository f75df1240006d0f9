/*
 * Forwards a media session skip-previous request to the service's prev().
 */
package com.mellemex.player

/** 媒体会话请求上一首 */
class SessionSkipPrevious(private val service: PlaybackService) : () -> Unit {
    override fun invoke() = service.prev()
}
