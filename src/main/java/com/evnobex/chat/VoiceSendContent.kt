/*
 * Send button for a recorded voice clip. It uploads the pending file to Firebase Storage, fetches
 * its download URL, then adds a message document carrying that URL under the room's messages in
 * Firestore. The shared isUploadingVoice flag is set on click and cleared by whichever callback
 * ends the chain, whether it succeeds or fails. The dialog is closed and the pending file cleared
 * right away, before the asynchronous upload finishes.
 */
package com.evnobex.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import java.io.File

private class VoiceSendContent(
    private val userName: String,
    private val loginId: String,
    private val db: FirebaseFirestore,
    private val roomId: String,
    private val context: Context,
    private val pendingVoiceFile: MutableState<File?>,
    private val isUploadingVoice: MutableState<Boolean>,
    private val showVoiceDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // pendingVoiceFile must be non-null when this button is clicked, since the click reads it
        // with !!.
        TextButton(
            onClick = {
                val file = pendingVoiceFile.value!!
                isUploadingVoice.value = true

                val storageRef = FirebaseStorage.getInstance().reference
                val filename = "voice_${System.currentTimeMillis()}.m4a"
                val ref = storageRef.child("voice_messages/$filename")

                ref.putFile(Uri.fromFile(file))
                    .addOnSuccessListener {
                        // The download URL is requested only after the upload succeeds, and its
                        // string is stored as the message's audioUrl. The message timestamp is
                        // taken again here, so it differs from the millis in the filename.
                        ref.downloadUrl.addOnSuccessListener { uri ->
                            val msg = mapOf(
                                "text" to "[Voice Message]",
                                "audioUrl" to uri.toString(),
                                "sender" to userName,
                                "loginId" to loginId,
                                "timestamp" to System.currentTimeMillis(),
                                "system" to false
                            )

                            db.collection("rooms")
                                .document(roomId)
                                .collection("messages")
                                .add(msg)
                                .addOnSuccessListener {
                                    // This is the only place the busy flag is cleared on success.
                                    isUploadingVoice.value = false
                                }
                                .addOnFailureListener { onVoiceSendFailed(context, isUploadingVoice, it) }
                        }.addOnFailureListener { onVoiceUploadFailed(context, isUploadingVoice, it) }
                    }
                    .addOnFailureListener { onVoiceUploadFailed(context, isUploadingVoice, it) }

                showVoiceDialog.value = false
                pendingVoiceFile.value = null
            },
            content = { Text("Send") }
        )
    }

    /**
     * Runs when the Firestore write fails after the upload and URL lookup have succeeded.
     */
    private fun onVoiceSendFailed(
        context: Context,
        isUploadingVoice: MutableState<Boolean>,
        e: Exception
    ) {
        isUploadingVoice.value = false
        Toast.makeText(context, "Failed to send", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs when the Storage upload or its download URL lookup fails. It clears the busy flag before
     * showing the toast.
     */
    private fun onVoiceUploadFailed(
        context: Context,
        isUploadingVoice: MutableState<Boolean>,
        e: Exception
    ) {
        isUploadingVoice.value = false
        Toast.makeText(context, "Upload failed", Toast.LENGTH_SHORT).show()
    }
}
