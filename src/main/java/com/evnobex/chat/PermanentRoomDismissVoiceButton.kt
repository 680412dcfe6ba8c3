/*
 * Renders a Cancel button for the voice dialog that discards the pending recording and closes the
 * dialog, using state owned by the caller.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

internal class PermanentRoomDismissVoiceButton(
    private val pendingVoiceFile: MutableState<File?>,
    private val showVoiceDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The file is deleted before the state is cleared, because once cleared its reference is
        // gone.
        TextButton(onClick = {
            pendingVoiceFile.value?.delete()  // Delete cancelled recording
            showVoiceDialog.value = false
            pendingVoiceFile.value = null
        }) {
            Text("Cancel")
        }
    }
}
