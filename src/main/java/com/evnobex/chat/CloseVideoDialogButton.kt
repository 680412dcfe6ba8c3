/*
 * Renders a Close text button whose click sets the shared dialog flag to false.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun CloseVideoDialogButton(
    showVideoDialog: MutableState<Boolean>
) {
    // Remembered without keys, so the lambda keeps writing to the state object passed in on the
    // first composition.
    val closeDialog = remember {
        { showVideoDialog.value = false }
    }

    TextButton(
        onClick = closeDialog
    ) {
        Text("Close")
    }
}
