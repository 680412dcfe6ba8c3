/*
 * Handles press-and-hold gestures for voice messages. Each press checks premium membership, starts
 * the recorder and suspends in tryAwaitRelease until the pointer lifts or the gesture is
 * cancelled. It then stops recording and keeps or deletes the file, handing kept files on through
 * pendingVoiceFile and showVoiceDialog.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File

// Records a voice message while the pointer is held down; holds of one second or less are discarded.
internal class VoiceHoldTapDetector(
    private val loginId: String,
    private val context: Context,
    private val holdStartTime: MutableState<Long>,
    private val voiceRecorder: VoiceRecorder,
    private val premiumUsers: MutableState<Set<String>>,
    private val isRecording: MutableState<Boolean>,
    private val pendingVoiceFile: MutableState<File?>,
    private val showVoiceDialog: MutableState<Boolean>,
) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onPress = {
                if (!premiumUsers.value.contains(loginId)) {
                    Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
                    // Non-premium presses return before touching any shared state or the recorder.
                    return@detectTapGestures
                }

                holdStartTime.value = System.currentTimeMillis()
                isRecording.value = true

                try {
                    voiceRecorder.startRecording()
                } catch (_: Exception) {
                    // Resetting the flag keeps the UI from staying in recording mode, and
                    // stopRecording is skipped because nothing started.
                    isRecording.value = false
                    Toast.makeText(context, "Mic error", Toast.LENGTH_SHORT).show()
                    return@detectTapGestures
                }

                tryAwaitRelease()

                isRecording.value = false
                val holdDuration: Long = System.currentTimeMillis() - holdStartTime.value

                val file: File? = voiceRecorder.stopRecording()

                if (file != null && holdDuration > 1000) {
                    // A press at 10000 ms released at 11500 ms gives 1500 > 1000, so the file is
                    // kept, while exactly 1000 ms is discarded.
                    pendingVoiceFile.value = file
                    showVoiceDialog.value = true
                } else {
                    file?.delete()
                    Toast.makeText(context, "Hold longer to record", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
