/*
 * Renders a Cancel text button that dismisses the exit confirmation by setting the caller's shared
 * flag to false and changes nothing else.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun CancelExitButton(showExitConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember {
        { showExitConfirm.value = false }
    }) {
        Text("Cancel")
    }
}
