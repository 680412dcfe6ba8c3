/*
 * Join button that compares the entered passcode with the expected one and either opens the
 * permanent room route or shows a short toast.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
fun PasscodeConfirmButton(
    navController: NavController,
    context: Context,
    enteredPasscode: MutableState<String>,
    correctPasscode: MutableState<String>,
    roomToJoin: MutableState<String>,
    showPasscodeDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(navController, context) {
            {
                if (enteredPasscode.value == correctPasscode.value) {
                    navController.navigate("permanent_room/${roomToJoin.value}")
                    // Only a match closes the dialog; a wrong code leaves it open.
                    showPasscodeDialog.value = false
                } else {
                    Toast.makeText(context, "Incorrect passcode", Toast.LENGTH_SHORT).show()
                }
            }
        }
    ) { Text("Join") }
}
