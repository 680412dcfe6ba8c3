/*
 * Runs inside a pointer press. It stamps the start time, starts the recorder, publishes the
 * recording marker, then suspends until the finger lifts. Afterwards it clears the flag and the
 * marker, stops the recorder, and either hands the file to the send dialog or deletes it.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentReference
import java.io.File

/**
 * One press of the hold-to-record mic: records while held, and marks recordingRef meanwhile so
 * the others in the room see who is recording.
 */
internal suspend fun PressGestureScope.onTapRecording(
    recordingRef: DocumentReference,
    userName: String?,
    voiceRecorder: VoiceRecorder,
    context: Context,
    holdStartTime: MutableState<Long>,
    isRecording: MutableState<Boolean>,
    pendingVoiceFile: MutableState<File?>,
    showVoiceDialog: MutableState<Boolean>
) {
    holdStartTime.value = System.currentTimeMillis()
    isRecording.value = true

    try {
        voiceRecorder.startRecording()
    } catch (e: Exception) {
        isRecording.value = false
        Toast.makeText(context, "Mic error", Toast.LENGTH_SHORT).show()
        // Returns before the marker is written, so a failed start leaves no marker behind.
        return
    }
    recordingRef.set(mapOf("isRecording" to true, "name" to userName))

    // A cancelled press ends the recording like a release.
    tryAwaitRelease()
    isRecording.value = false
    recordingRef.delete()

    // Measured from before startRecording, so time spent starting the recorder counts. For
    // example, a 1200 ms hold passes, while 1000 ms exactly does not.
    val holdDuration = System.currentTimeMillis() - holdStartTime.value
    val audioFile = voiceRecorder.stopRecording()

    // Same rule as the public room: only holds over one second are offered for sending.
    if (audioFile != null && holdDuration > 1000) {
        pendingVoiceFile.value = audioFile
        showVoiceDialog.value = true
    } else {
        // A null file has nothing to delete; a short recording is removed so no stray file
        // remains.
        audioFile?.delete()
        Toast.makeText(context, "Hold longer to record", Toast.LENGTH_SHORT).show()
    }
}
