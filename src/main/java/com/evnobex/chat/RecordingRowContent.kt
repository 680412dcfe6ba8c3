/*
 * Draws the composer's recording row: a circular mic target wired to holdToRecordGesture, a timer
 * label under it, and a button that opens the attachment picker. The gesture receives the
 * recorder, the Firestore reference and the caller's states. This composable only reacts when
 * isRecording and recordingDuration change. A row-local elapsedTime is created here and handed
 * only to the gesture, while the label shows recordingDuration instead. Picked attachments come
 * back through the caller's attachmentLauncher callback, not through this row.
 */
package com.evnobex.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.DocumentReference
import java.io.File

/**
 * Caller-owned states are shared with holdToRecordGesture. This row reads isRecording and
 * recordingDuration and never writes them.
 */
@Composable
internal fun AnimatedVisibilityScope.RecordingRowContent(
    attachmentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    recordingRef: DocumentReference,
    userName: String,
    voiceRecorder: VoiceRecorder,
    context: Context,
    isRecording: MutableState<Boolean>,
    pendingVoiceFile: MutableState<File?>,
    showVoiceDialog: MutableState<Boolean>,
    recordingDuration: MutableState<Long>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // State shared with the recording gesture
        val elapsedTime = remember { mutableStateOf(0L) }

        // The Column stacks the button above the timer, so the label sits centered under the mic
        // and appears only while recording.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Animate button size: 56dp when idle, 72dp when recording
            val buttonWidth by animateFloatAsState(
                targetValue = if (isRecording.value) 72f else 56f,
                animationSpec = tween(durationMillis = 500),
            )

            // The size follows the animated float, so the whole row's layout grows and shrinks
            // with it. RoundedCornerShape(50) means 50 percent, which keeps the tint circular at
            // every size. Because pointerInput is keyed on Unit, the gesture block is not
            // restarted on recomposition. Later changes to recordingRef, userName or other plain
            // arguments therefore never reach the running gesture.
            Box(
                modifier = Modifier
                    .size(buttonWidth.dp)
                    .background(
                        color = if (isRecording.value) Color.Red.copy(alpha = 0.2f)
                        else Color.Transparent,
                        shape = RoundedCornerShape(50)
                    )
                    // Attach recording gesture logic to this same Box
                    .pointerInput(Unit) { holdToRecordGesture(recordingRef, userName, voiceRecorder, context, elapsedTime, isRecording, pendingVoiceFile, showVoiceDialog) },
                contentAlignment = Alignment.Center
            ) {
                // The icon keeps a fixed 28dp while the Box animates around it. It turns red while
                // recording and otherwise uses the theme's onBackground color.
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = "Hold to Record",
                    modifier = Modifier.size(28.dp),
                    tint = if (isRecording.value) Color.Red else MaterialTheme.colorScheme.onBackground
                )
            }

            // The label leaves composition as soon as the gesture sets isRecording back to false.
            if (isRecording.value) {
                // Splits the value into minutes and remainder, each zero-padded to two digits, so
                // 125 becomes "02:05". Values from 6000 upward give three-digit minutes, for
                // example "100:00".
                Text(
                    text = "Recording: %02d:%02d".format(recordingDuration.value / 60, recordingDuration.value % 60),
                    fontSize = 12.sp,
                    color = Color.Red,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        IconButton(onClick = { attachmentLauncher.launch("image/*") }) {
            Icon(
                imageVector = Icons.Default.AttachFile,
                contentDescription = "Add Photo"
            )
        }
    }
}
