/*
 * Single-line text field that writes every edit straight into the caller's room ID state, so the
 * caller reads the typed value from that state.
 */
package com.evnobex.chat

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun InputRoomIdField(inputRoomId: MutableState<String>) {
    OutlinedTextField(
        value = inputRoomId.value,
        onValueChange = remember { { value: String -> inputRoomId.value = value } },
        label = { Text("Permanent Room ID (10 chars)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        singleLine = true
    )
}
