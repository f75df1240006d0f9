/*
 * Starts playback on a session play request unless already playing.
 */
package com.mellemex.player

/** 媒体会话请求播放：未在播放时才开始 */
class SessionPlay(private val service: PlaybackService) : () -> Unit {
    override fun invoke() {
        if (!service.playing) service.startPlay()
    }
}
