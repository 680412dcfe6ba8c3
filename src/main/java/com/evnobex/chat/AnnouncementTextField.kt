/*
 * Binds an outlined text field two-way to a caller-owned MutableState string, writing each edit
 * straight back to it.
 */
package com.evnobex.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Text field for editing the pending announcement text.
internal class AnnouncementTextField(
    private val newAnnouncementText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value here makes the field recompose whenever any holder changes the
        // text.
        OutlinedTextField(
            value = newAnnouncementText.value,
            onValueChange = { newAnnouncementText.value = it },
            label = { Text("Type announcement...") }
        )
    }
}
