/*
 * Seeks the local YouTube player to the shared video time once the two drift more than five
 * seconds apart.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlin.math.abs

class PlayerSeekSync(
    private val loginId: String,
    private val localYouTubePlayerState: MutableState<YouTubePlayer?>,
    private val playerCurrentTimeState: MutableState<Float>,
    private val videoCurrentTimeState: MutableState<Double>,
) {
    operator fun invoke() {
        // Example: a player at 12.0 s and a shared time of 18.5 s differ by 6.5, which is above 5,
        // so it seeks to 18.5; at 14.0 the 4.5 s gap is tolerated. No seek happens for "ADMIN".
        if (localYouTubePlayerState.value != null && loginId != "ADMIN" && abs(
                playerCurrentTimeState.value - videoCurrentTimeState.value.toFloat()
            ) > 5f
        ) {
            localYouTubePlayerState.value?.seekTo(
                videoCurrentTimeState.value.toFloat()
            )
        }
    }
}
