/*
 * Uploads the pending voice clip to Firebase Storage under voice_messages, fetches its download
 * URL, then adds a message document to rooms/{roomId}/messages. MessageBodyContent later plays
 * that message through its audioUrl. isUploadingVoice is true from the click until the Firestore
 * write succeeds or any step fails. The dialog closes and pendingVoiceFile is cleared
 * synchronously right after the upload starts, before any result arrives.
 */
package com.evnobex.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File

@Composable
fun VoiceSendButton(
    userName: String,
    loginId: String,
    db: FirebaseFirestore,
    roomId: String,
    context: Context,
    pendingVoiceFile: MutableState<File?>,
    isUploadingVoice: MutableState<Boolean>,
    showVoiceDialog: MutableState<Boolean>
) {
    // State holders are read through .value at click time, so they are not remember keys; only the
    // plain parameters rebuild the handler.
    val onSendVoice = remember(userName, loginId, db, roomId, context) {
        {
            // Throws NullPointerException if clicked with no pending file. handleVoiceHold sets
            // the file before it opens the dialog.
            val audioFile = pendingVoiceFile.value!!
            isUploadingVoice.value = true
            val storageRef = FirebaseStorage.getInstance().reference
            // The name comes from the current time in milliseconds and always carries the .m4a
            // suffix.
            val fileName = "voice_${System.currentTimeMillis()}.m4a"
            val voiceRef = storageRef.child("voice_messages/$fileName")

            voiceRef.putFile(Uri.fromFile(audioFile))
                .addOnSuccessListener {
                    // Getting the URL is a second async step that runs only after the upload
                    // succeeds.
                    voiceRef.downloadUrl.addOnSuccessListener { audioUrl ->
                        val audioMessage = mapOf(
                            "text" to "[Voice Message]",
                            "audioUrl" to audioUrl.toString(),
                            "sender" to userName,
                            "loginId" to loginId,
                            "timestamp" to System.currentTimeMillis(),
                            "system" to false
                        )
                        // MessageBodyContent shows the player for this document because audioUrl
                        // is set, so the "[Voice Message]" text is not rendered there.
                        db.collection("rooms").document(roomId).collection("messages").add(audioMessage)
                            .addOnSuccessListener {
                                isUploadingVoice.value = false
                            }
                            .addOnFailureListener {
                                isUploadingVoice.value = false
                                Toast.makeText(context, "Failed to send", Toast.LENGTH_SHORT).show()
                            }
                    }.addOnFailureListener {
                        isUploadingVoice.value = false
                        Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener {
                    isUploadingVoice.value = false
                    Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
                }

            // Runs before any listener fires. The upload holds its own reference to audioFile,
            // captured above, so clearing the state does not affect it.
            showVoiceDialog.value = false
            pendingVoiceFile.value = null
        }
    }

    TextButton(onClick = onSendVoice) { Text("Send") }
}
