/*
 * Renders a Start button that stores a non-blank link as youtubeVideoUrl in the room document and
 * closes the video dialog either way.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

@Composable
fun VideoModeButton(
    db: FirebaseFirestore,
    context: Context,
    roomId: String,
    youtubeLinkInput: MutableState<String>,
    showVideoDialog: MutableState<Boolean>,
    collection: String = "rooms"
) {
    // roomId and collection are not keys, so the lambda keeps the values it had when db or context
    // last changed.
    val startVideoMode = remember(db, context) {
        {
            val link = youtubeLinkInput.value
            // Blank or whitespace-only input, such as "  ", skips the write and shows no toast.
            if (link.isNotBlank()) {
                db.collection(collection).document(roomId)
                    .set(mapOf("youtubeVideoUrl" to link), SetOptions.merge())
                    .addOnSuccessListener {
                        Toast.makeText(context, "🎬 Video mode started!", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(context, "❌ Failed to start video mode.", Toast.LENGTH_SHORT).show()
                    }
            }
            // Closes without waiting for the write, so the success or failure toast shows after
            // the dialog is gone.
            showVideoDialog.value = false
        }
    }

    TextButton(
        onClick = startVideoMode
    ) {
        Text("Start")
    }
}
