/*
 * For non-owners, checks every three seconds and seeks the local player to the shared time when
 * they drift apart; it runs until cancelled.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlin.math.abs
import kotlinx.coroutines.delay

suspend fun permanentRoomOwnerSyncLoop(
    isOwner: Boolean,
    playerCurrentTime: MutableState<Float>,
    videoCurrentTime: MutableState<Double>,
    localYouTubePlayer: MutableState<YouTubePlayer?>,
) {
    // Only non-owners follow the shared playback position
    if (isOwner) return
    delay(3000)
    while (true) {
        // For example, local 10.0 against shared 14.5 differs by 4.5, so it seeks; 12.5 would not.
        if (abs(playerCurrentTime.value - videoCurrentTime.value.toFloat()) > 3f) {
            localYouTubePlayer.value?.seekTo(videoCurrentTime.value.toFloat())
        }
        delay(3000)
    }
}
