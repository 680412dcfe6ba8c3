/*
 * Turns each press on a pointer input scope into a call to onTapRecording, handing it the
 * Firestore recording document, the recorder, the context and four shared Compose states that the
 * call reads and updates. Nothing here decides when recording starts or stops.
 */
package com.evnobex.chat

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.google.firebase.firestore.DocumentReference
import java.io.File

/**
 * Suspends for as long as the pointer input block runs, so it belongs inside a pointerInput
 * modifier. Every press handed over by detectTapGestures is forwarded unchanged to onTapRecording.
 */
internal suspend fun PointerInputScope.holdToRecordGesture(
    recordingRef: DocumentReference,
    userName: String?,
    voiceRecorder: VoiceRecorder,
    context: Context,
    holdStartTime: MutableState<Long>,
    isRecording: MutableState<Boolean>,
    pendingVoiceFile: MutableState<File?>,
    showVoiceDialog: MutableState<Boolean>
) {
    // Recording follows the press: it starts on touch down and ends on release.
    detectTapGestures(
        onPress = {
            onTapRecording(recordingRef, userName, voiceRecorder, context, holdStartTime, isRecording, pendingVoiceFile, showVoiceDialog)
        }
    )
}
