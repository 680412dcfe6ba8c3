/*
 * Renders the Upload button of the voice dialog and sends the pending recorded file as a chat
 * message. A click uploads the file to Firebase Storage under voice_messages and fetches its
 * download URL. It then adds a message document carrying that URL to the room's messages
 * collection. isUploadingVoice is set true at the start and false at whichever step ends the
 * chain, and each failing step shows its own toast.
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
fun VoiceUploadButton(
    userName: String,
    loginId: String,
    db: FirebaseFirestore,
    roomId: String,
    context: Context,
    pendingVoiceFile: MutableState<File?>,
    isUploadingVoice: MutableState<Boolean>,
    showVoiceDialog: MutableState<Boolean>
) {
    TextButton(onClick = remember(userName, loginId, db, roomId, context) {
        {
            // This requires a pending file, because the !! throws if none is set when the button
            // is clicked.
            val file = pendingVoiceFile.value!!
            isUploadingVoice.value = true
            val storageRef = FirebaseStorage.getInstance().reference
            val voiceRef = storageRef.child("voice_messages/${file.name}")
            val uploadTask = voiceRef.putFile(Uri.fromFile(file))
            uploadTask.addOnSuccessListener {
                voiceRef.downloadUrl.addOnSuccessListener { uri ->
                    val message = mapOf(
                        "text" to "[Voice Message]",
                        "audioUrl" to uri.toString(),
                        "sender" to userName,
                        "loginId" to loginId,
                        "timestamp" to System.currentTimeMillis(),
                        "system" to false
                    )
                    db.collection("permanent_rooms").document(roomId).collection("messages")
                        .add(message)
                        .addOnSuccessListener {
                            isUploadingVoice.value = false
                        }
                        .addOnFailureListener {
                            isUploadingVoice.value = false
                            Toast.makeText(context, "Failed to send voice message", Toast.LENGTH_SHORT).show()
                        }
                }.addOnFailureListener {
                    isUploadingVoice.value = false
                    Toast.makeText(context, "Failed to get download URL", Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener {
                isUploadingVoice.value = false
                Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
            }
            // These lines run as soon as the upload starts, not when it finishes. The dialog
            // closes and the pending file is cleared while the File captured above keeps the
            // upload going.
            showVoiceDialog.value = false
            pendingVoiceFile.value = null
        }
    }) {
        Text("Upload")
    }
}
