/*
 * Renders the Confirm button of the exit dialog and carries out leaving a room in Firestore. A
 * click closes the dialog, resets the room's now_playing theme if the user owns the room, and
 * posts a system message announcing the departure. Once that message is stored, it deletes the
 * user's member entry and navigates home. Navigation waits for both the message and the delete to
 * succeed, so a failure in either leaves the user on the room screen with the dialog closed.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun ExitRoomButton(
    isOwner: Boolean,
    db: FirebaseFirestore,
    roomId: String,
    loginId: String,
    userName: String,
    navController: NavController,
    showExitConfirm: MutableState<Boolean>
) {
    TextButton(onClick = remember(isOwner, db, roomId, loginId, userName, navController) {
        {
            exitRoom(
                isOwner, db, roomId, loginId, userName,
                showExitConfirm, navController
            )
        }
    }) {
        Text("Confirm")
    }
}

private fun exitRoom(
    isOwner: Boolean,
    db: FirebaseFirestore,
    roomId: String,
    loginId: String,
    userName: String,
    showExitConfirm: MutableState<Boolean>,
    navController: NavController
) {
    // This runs first, so the dialog closes even if every write below fails.
    showExitConfirm.value = false

    // Reset theme
    if (isOwner) {
        // The theme reset is not awaited and runs alongside the leave steps.
        db.collection("permanent_rooms").document(roomId)
            .collection("now_playing").document("theme")
            .set(
                mapOf(
                    "theme" to "default",
                    "isPlaying" to false,
                    "startTime" to System.currentTimeMillis()
                )
            )
    }

    val userDoc = db.collection("permanent_rooms").document(roomId)
        .collection("users").document(loginId)
    val messagesDoc = db.collection("permanent_rooms").document(roomId)
        .collection("messages")

    messagesDoc.add(
        mapOf(
            "text" to "$userName left the room",
            "sender" to "system",
            "timestamp" to System.currentTimeMillis(),
            "system" to true
        )
    ).addOnSuccessListener {
        userDoc.delete().addOnSuccessListener {
            navController.navigate("home") {
                // Popping up to home inclusively leaves a single home entry on the back stack.
                popUpTo("home") { inclusive = true }
            }
        }
    }
}
