/*
 * Renders a labelled text field bound both ways to the shared link state, with no check on what is
 * typed.
 */
package com.evnobex.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun YoutubeLinkField(
    youtubeLinkInput: MutableState<String>
) {
    val link = youtubeLinkInput.value

    // Remembered once; each keystroke overwrites the state, which recomposes the field with the
    // new text.
    val updateLink = remember {
        { newValue: String ->
            youtubeLinkInput.value = newValue
        }
    }

    OutlinedTextField(
        value = link,
        onValueChange = updateLink,
        label = { Text("YouTube Link") }
    )
}
