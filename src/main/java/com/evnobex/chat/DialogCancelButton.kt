/*
 * A Cancel button for AlertDialog slots, built as a composable function object around the dialog's
 * visibility state. One instance can be passed wherever a @Composable () -> Unit is expected.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DialogCancelButton(private val showDialog: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is remembered, so recomposition reuses one instance; clicking only sets
        // showDialog to false.
        TextButton(
            onClick = remember {
                {
                    showDialog.value = false
                }
            },
            content = { Text("Cancel") }
        )
    }
}
