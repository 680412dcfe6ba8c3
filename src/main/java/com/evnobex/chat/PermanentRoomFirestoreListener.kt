/*
 * Listens to one permanent room document and mirrors its shared video state into Compose state:
 * the link, the play flag and the time, plus the passcode passed to a callback. A changed link
 * also loads the new video from 0 on the local player, if there is one.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

suspend fun permanentRoomFirestoreListener(
    db: FirebaseFirestore,
    roomId: String,
    currentYoutubeLink: MutableState<String?>,
    localYouTubePlayer: MutableState<YouTubePlayer?>,
    isVideoPlaying: MutableState<Boolean>,
    videoCurrentTime: MutableState<Double>,
    passcodeListener: State<(String) -> Unit>,
): ListenerRegistration {
    // Returned for the caller to remove when the room screen leaves.
    return db.collection("permanent_rooms").document(roomId)
        .addSnapshotListener { snapshot, e ->
            val newYoutubeLink = snapshot?.getString("youtubeVideoUrl")
            // Comparing with the stored link stops each snapshot from reloading the same video; a
            // removed link sets the state to null without touching the player.
            if (newYoutubeLink != currentYoutubeLink.value) {
                currentYoutubeLink.value = newYoutubeLink
                newYoutubeLink?.let {
                    val videoId = extractVideoId(it)
                    localYouTubePlayer.value?.loadVideo(videoId, 0f)
                }
            }
            // A null snapshot resets playback to stopped at 0.0.
            isVideoPlaying.value = snapshot?.getBoolean("videoPlaying") ?: false
            videoCurrentTime.value = snapshot?.getDouble("videoCurrentTime") ?: 0.0
            if (snapshot != null) {
                passcodeListener.value(snapshot.getString("passcode") ?: "No Passcode")
            }
        }
}
