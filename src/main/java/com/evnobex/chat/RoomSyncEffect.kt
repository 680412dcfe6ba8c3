package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

fun observeRoom(
    db: FirebaseFirestore,
    roomId: String,
    loginId: String,
    currentYoutubeLink: MutableState<String>,
    localYouTubePlayer: MutableState<YouTubePlayer?>,
    isVideoPlaying: MutableState<Boolean>,
    videoCurrentTime: MutableState<Double>,
    userName: String,
    context: Context
): ListenerRegistration {
    val userDoc = db.collection("permanent_rooms").document(roomId)
        .collection("users").document(loginId)
    val roomDoc = db.collection("permanent_rooms").document(roomId)

    // Each snapshot copies play state into the shared values. A null snapshot or missing fields
    // fall back to paused at 0.0 seconds. The caller removes it when the room screen leaves.
    val registration = roomDoc.addSnapshotListener { snapshot, _ ->
        val url = snapshot?.getString("youtubeVideoUrl")
        // Reload only on a new, non-null link, so repeated snapshots carrying the same URL don't
        // restart the video from zero.
        if (url != currentYoutubeLink.value && url != null) {
            currentYoutubeLink.value = url
            val videoId = extractVideoId(url)
            localYouTubePlayer.value?.loadVideo(videoId, 0f)
            localYouTubePlayer.value?.play()
        }
        val playing = snapshot?.getBoolean("videoPlaying") ?: false
        isVideoPlaying.value = playing
        val currentTime = snapshot?.getDouble("videoCurrentTime") ?: 0.0
        videoCurrentTime.value = currentTime
    }

    // This is a one-time read of this user's entry, and only a missing entry triggers the join
    // steps.
    // The member entry carries the user's premium flag, which the room reads for its premium
    // members.
    db.collection("users").document(loginId).get().addOnSuccessListener { user ->
        userDoc.get().addOnSuccessListener { snapshot ->
            joinRoomIfNew(userDoc, userName, user.getBoolean("is_premium") == true, db, roomId, context, snapshot)
        }
    }
    return registration
}

private fun joinRoomIfNew(
    userDoc: DocumentReference,
    userName: String,
    isPremium: Boolean,
    db: FirebaseFirestore,
    roomId: String,
    context: Context,
    snapshot: DocumentSnapshot
) {
    // An absent user document counts as entering the room. The user record and the join message
    // are written independently, neither waiting on the other.
    if (!snapshot.exists()) {
        userDoc.set(mapOf("name" to userName, "joinedAt" to System.currentTimeMillis(), "isPremium" to isPremium))
        db.collection("permanent_rooms").document(roomId)
            .collection("messages").add(
                mapOf(
                    "text" to "$userName joined the room",
                    "sender" to "system",
                    "timestamp" to System.currentTimeMillis(),
                    "system" to true
                )
            )
        Toast.makeText(context, "$userName has rejoined the room.", Toast.LENGTH_SHORT).show()
    }
}
