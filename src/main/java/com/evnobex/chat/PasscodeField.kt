/*
 * Passcode text field that caps input at four characters by dropping any edit that would exceed
 * it.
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
fun PasscodeField(enteredPasscode: MutableState<String>) {
    OutlinedTextField(
        value = enteredPasscode.value,
        onValueChange = remember {
            { it: String ->
                if (it.length <= 4) {
                    enteredPasscode.value = it
                }
            }
        },
        label = { Text("Passcode") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
}
