/*
 * Bridges a YouTube player to a public room's state. When the player is ready, it loads the video
 * from the current link at time zero. It also keeps the player in shared state so other code can
 * control it. On every playback tick it records the position locally, and only for the admin login
 * it writes that position to the room's Firestore document.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class PublicRoomYouTubePlayerListener(
    private val currentYoutubeLink: MutableState<String?>,
    private val localYouTubePlayer: MutableState<YouTubePlayer?>,
    private val loginId: String,
    private val db: FirebaseFirestore,
    private val roomId: String,
    private val playerCurrentTime: MutableState<Float>
    ) : AbstractYouTubePlayerListener() {

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // A null link becomes an empty string before ID extraction; playback always starts at 0
        // seconds, not at any stored time.
        youTubePlayer.loadVideo(extractVideoId(currentYoutubeLink.value ?: ""), 0f)
        localYouTubePlayer.value = youTubePlayer
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        playerCurrentTime.value = second
        // Only the admin writes, so one client's position drives the videoCurrentTime field; the
        // update task's result is not observed, and a failed write is not reported here.
        if (loginId == "ADMIN") {
            db.collection("rooms").document(roomId)
                .update("videoCurrentTime", second.toDouble())
        }
    }

}
