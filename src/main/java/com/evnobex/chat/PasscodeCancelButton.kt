/*
 * Cancel button that only hides the passcode dialog by clearing the shared flag, leaving the
 * entered passcode as it is.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun PasscodeCancelButton(showPasscodeDialog: MutableState<Boolean>) {
    TextButton(onClick = remember { { showPasscodeDialog.value = false } }) { Text("Cancel") }
}
