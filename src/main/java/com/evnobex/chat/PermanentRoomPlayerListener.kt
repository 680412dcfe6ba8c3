/*
 * Connects the YouTube player to the permanent room. onReady loads the room's video at the stored
 * time and exposes the player through localYouTubePlayer. onCurrentSecond mirrors the position
 * into playerCurrentTime and, for the owner only, into the room document's videoCurrentTime.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

/**
 * The permanent room's counterpart of PublicRoomYouTubePlayerListener: the owner's player is the
 * room's clock, and every other player follows it.
 */
class PermanentRoomPlayerListener(
    private val localYouTubePlayer: MutableState<YouTubePlayer?>,
    private val currentYoutubeLink: MutableState<String>,
    private val videoCurrentTime: MutableState<Double>,
    private val isOwner: Boolean,
    private val firestore: FirebaseFirestore,
    private val roomId: String,
    private val playerCurrentTime: MutableState<Float>,
    private val context: Context
) : AbstractYouTubePlayerListener() {

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // Starts at the room's current time, so someone joining mid-video doesn't start from 0.
        youTubePlayer.loadVideo(extractVideoId(currentYoutubeLink.value), videoCurrentTime.value.toFloat())
        // Published only after loadVideo, so code holding localYouTubePlayer gets a player that is
        // already loading.
        localYouTubePlayer.value = youTubePlayer
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // Set for every viewer, owner or not, so the local position is always known.
        playerCurrentTime.value = second
        // Only the owner writes the playback time, so the room document has one writer.
        if (isOwner) {
            // Written on each onCurrentSecond callback, so the owner's client updates the document
            // about as often as the player reports progress.
            firestore.collection("permanent_rooms").document(roomId)
                .update("videoCurrentTime", second.toDouble())
        }
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        // The error kind is not used; every error gives the same toast.
        Toast.makeText(context, "Couldn't play the video", Toast.LENGTH_SHORT).show()
    }
}
