/*
 * Shows the room's YouTube player view, rebuilt for each link value, and for loginId "ADMIN" also
 * a button that ends video mode. An AndroidView factory creates the view, registers it with the
 * host lifecycle and attaches a PublicRoomYouTubePlayerListener that carries the link, player,
 * time, Firestore and room values. onRelease undoes that registration and releases the player. The
 * end button writes null to the room document's youtubeVideoUrl field and clears the local link
 * only after Firestore reports success.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.firestore.FirebaseFirestore
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Holds the Firestore handle, the room id and the shared state holders that are passed on to the
 * player listener; context is used for the toasts.
 */
class RoomPlayerColumn(
    private val loginId: String,
    private val db: FirebaseFirestore,
    private val context: Context,
    private val currentYoutubeLinkState: MutableState<String?>,
    private val localYouTubePlayerState: MutableState<YouTubePlayer?>,
    private val roomId: String,
    private val playerCurrentTimeState: MutableState<Float>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The player view is recreated whenever the video link changes
            key(currentYoutubeLinkState.value) {
                // The factory runs once per key value, so the listener is attached only to the
                // freshly built view; the view spans the full width and is 220 dp tall.
                AndroidView(
                    factory = { context ->
                        YouTubePlayerView(context).apply {
                            // Automatic initialization is switched off, and the view joins the
                            // lifecycle only when the factory context is a LifecycleOwner, which
                            // is the same check onRelease uses to unregister it.
                            enableAutomaticInitialization = false
                            (context as? LifecycleOwner)?.lifecycle?.addObserver(this)

                            addYouTubePlayerListener(
                                PublicRoomYouTubePlayerListener(
                                    currentYoutubeLink = currentYoutubeLinkState,
                                    localYouTubePlayer = localYouTubePlayerState,
                                    loginId = loginId,
                                    db = db,
                                    roomId = roomId,
                                    playerCurrentTime = playerCurrentTimeState
                                )
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .padding(8.dp)
                        .background(Color.Black),
                    // The old view leaves the lifecycle and frees its player when the link changes
                    onRelease = { view ->
                        (view.context as? LifecycleOwner)?.lifecycle?.removeObserver(view)
                        view.release()
                    }
                )
            }

            if (loginId == "ADMIN") {
                Button(
                    onClick = {
                        db.collection("rooms").document(roomId)
                            .update("youtubeVideoUrl", null)
                            .addOnSuccessListener {
                                Toast.makeText(context, "\uD83D\uDED1 Video mode stopped!", Toast.LENGTH_SHORT).show()
                                // Clearing the local link only after a successful write changes
                                // the key above, so the current view is released and a new one is
                                // built. On failure the link and the player stay as they were.
                                currentYoutubeLinkState.value = null
                            }
                            .addOnFailureListener {
                                Toast.makeText(context, "\u274C Failed to stop video.", Toast.LENGTH_SHORT).show()
                            }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(8.dp)
                ) {
                    Text("\u274C End Video")
                }
            }
        }
    }
}
