package com.evnobex.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.firestore.FirebaseFirestore
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Composable that provides the UI elements for the YouTube video player,
 * including the player view itself, and controls (Play/Pause/Stop) for the room owner.
 *
 * @param isOwner Boolean indicating if the current user is the room owner.
 * @param firestore Firestore instance for updating room data.
 * @param roomId The ID of the current room.
 * @param localYouTubePlayerState State holding the YouTubePlayer instance.
 * @param currentYoutubeLinkState State holding the current YouTube video URL.
 * @param videoCurrentTimeState State holding the current video time of the room.
 * @param playerCurrentTimeState State holding the local player's current time.
 * @param isVideoPlayingState State holding the room's playing status.
 */
@Composable
fun PermanentRoomControls(
    isOwner: Boolean,
    firestore: FirebaseFirestore,
    roomId: String,
    localYouTubePlayerState: MutableState<YouTubePlayer?>,
    currentYoutubeLinkState: MutableState<String>,
    videoCurrentTimeState: MutableState<Double>,
    playerCurrentTimeState: MutableState<Float>,
    isVideoPlayingState: MutableState<Boolean>
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(8.dp)
    ) {
        // Embed the YouTubePlayerView in Compose
        AndroidView(
            factory = { context: Context -> // This is the main factory for the YouTubePlayerView
                YouTubePlayerView(context).apply {
                    enableAutomaticInitialization = false
                    (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
                    // The factory runs once per view, so the listener keeps the isOwner, roomId
                    // and context values from first composition; later changes to them do not
                    // reach it.
                    addYouTubePlayerListener(
                        PermanentRoomPlayerListener(
                            localYouTubePlayerState,
                            currentYoutubeLinkState,
                            videoCurrentTimeState,
                            isOwner,
                            firestore,
                            roomId,
                            playerCurrentTimeState,
                            context
                        )
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
        )

        // Sync player to videoCurrentTime when it changes
        LaunchedEffect(videoCurrentTimeState.value) {
            // Restarts whenever the room time changes; isOwner is passed so the sync can treat the
            // owner differently.
            permanentRoomOwnerSyncLoop(isOwner, playerCurrentTimeState, videoCurrentTimeState, localYouTubePlayerState)
        }

        // Apply the room's play/pause state to the local player (non-owners only)
        LaunchedEffect(isVideoPlayingState.value) {
            // Skipped until the player instance exists. Because the key is only the playing flag,
            // a flag set before the player is ready is not applied until the flag changes again.
            if (localYouTubePlayerState.value != null && !isOwner) {
                if (isVideoPlayingState.value) localYouTubePlayerState.value?.play() else localYouTubePlayerState.value?.pause()
            }
        }

        // Only the owner writes room state; other users follow it through the effects above.
        if (isOwner) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // The local player reacts at once, and the room flag is then written without
                // waiting. A failed write is not handled, so this player and the room can differ.
                Button(onClick = {
                    localYouTubePlayerState.value?.play()
                    firestore.collection("permanent_rooms").document(roomId).update("videoPlaying", true)
                }) { Text("Play") }
                Button(onClick = {
                    localYouTubePlayerState.value?.pause()
                    firestore.collection("permanent_rooms").document(roomId).update("videoPlaying", false)
                }) { Text("Pause") }
                // Clears the URL and stops playback in one update so other users never see one
                // field change without the other; the local player is left untouched here.
                Button(onClick = {
                    firestore.collection("permanent_rooms").document(roomId).update(
                        mapOf(
                            "youtubeVideoUrl" to null,
                            "videoPlaying" to false
                        )
                    )
                }) { Text("Stop") }
            }
        }
    }
}
