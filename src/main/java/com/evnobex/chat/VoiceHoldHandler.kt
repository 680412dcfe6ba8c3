/*
 * Handles a press-and-hold on the record control and suspends until the press ends. Viewers not in
 * premiumUsers get a toast and nothing is recorded. Otherwise it records until release or cancel
 * and keeps the clip only if the hold lasted over one second. A kept file is stored in
 * pendingVoiceFile and showVoiceDialog is opened, where VoiceSendButton later picks it up.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.io.File

internal suspend fun PressGestureScope.handleVoiceHold(
    pressOffset: Offset,
    loginId: String,
    context: Context,
    voiceRecorder: VoiceRecorder,
    premiumUsers: MutableState<Set<String>>,
    holdStartTime: MutableState<Long>,
    isRecording: MutableState<Boolean>,
    pendingVoiceFile: MutableState<File?>,
    showVoiceDialog: MutableState<Boolean>
) {
    if (!premiumUsers.value.contains(loginId)) {
        Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
        return
    }

    holdStartTime.value = System.currentTimeMillis()
    isRecording.value = true

    try {
        voiceRecorder.startRecording()
    } catch (e: Exception) {
        isRecording.value = false
        Toast.makeText(context, "Mic error", Toast.LENGTH_SHORT).show()
        return
    }

    // Suspends until the finger lifts or the gesture is cancelled; both paths stop the recording
    // below.
    tryAwaitRelease()
    isRecording.value = false

    val holdDuration = System.currentTimeMillis() - holdStartTime.value
    val audioFile = voiceRecorder.stopRecording()

    // Example: an 800 ms hold, or exactly 1000 ms, deletes the file and shows the toast. A 1200 ms
    // hold with a file opens the send dialog.
    if (audioFile != null && holdDuration > 1000) {
        pendingVoiceFile.value = audioFile
        showVoiceDialog.value = true
    } else {
        audioFile?.delete()
        Toast.makeText(context, "Hold longer to record", Toast.LENGTH_SHORT).show()
    }
}
