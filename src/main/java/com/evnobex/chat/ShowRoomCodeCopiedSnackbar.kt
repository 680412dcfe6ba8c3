/*
 * Shows a confirmation after the room code is copied and suspends until the snackbar is dismissed.
 */
package com.evnobex.chat

import androidx.compose.material3.SnackbarHostState

suspend fun showRoomCodeCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Room code copied!")
}
