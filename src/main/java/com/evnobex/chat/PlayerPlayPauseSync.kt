/*
 * Makes the local YouTube player follow the shared playing flag, calling play or pause each time
 * it is invoked.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

class PlayerPlayPauseSync(
    private val loginId: String,
    private val localYouTubePlayerState: MutableState<YouTubePlayer?>,
    private val isVideoPlayingState: MutableState<Boolean>,
) {
    operator fun invoke() {
        // Nothing happens when no player exists yet or when loginId is "ADMIN", whose player is
        // left untouched.
        if (localYouTubePlayerState.value != null && loginId != "ADMIN") {
            if (isVideoPlayingState.value) {
                localYouTubePlayerState.value?.play()
            } else {
                localYouTubePlayerState.value?.pause()
            }
        }
    }
}
