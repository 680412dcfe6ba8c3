/*
 * Resolves a typed room id with up to two reads: first rooms/{id in capitals}, then
 * permanent_rooms/{id as typed}. The three remembered states carry the passcode step from the
 * button press to the AlertDialog below. The check itself belongs to PasscodeConfirmButton, which
 * receives both the entered passcode and the stored one.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The Join button of the "Join Room" dialog: an active private room opens as a guest, a permanent
 * room asks its passcode, and any other id raises the "Create Room" dialog with that id filled.
 */
@Composable
fun HomeScreenJoinDialog(
    navController: NavController,
    db: FirebaseFirestore,
    onJoinRoom: (String) -> Unit,
    context: Context,
    roomToBeJoined: MutableState<String>,
    showRoomInputDialog: MutableState<Boolean>,
    roomIdDescription: MutableState<String>,
    roomDescription: MutableState<String>,
    newRoomId: MutableState<String>,
    showCreateRoomDialog: MutableState<Boolean>
) {
    val correctPasscode = remember { mutableStateOf("") }
    val enteredPasscode = remember { mutableStateOf("") }
    val showPasscodeDialog = remember { mutableStateOf(false) }

    TextButton(onClick = {
        val roomId = roomToBeJoined.value
        if (roomId.length < 4) {
            Toast.makeText(context, "Enter valid Room ID", Toast.LENGTH_SHORT).show()
            return@TextButton
        }
        // Private room codes are capitals; a permanent room's id is its owner's login id as registered.
        val roomCode = roomId.uppercase()
        db.collection("rooms").document(roomCode).get().addOnSuccessListener { room ->
            if (room.exists() && room.getBoolean("active") == true) {
                showRoomInputDialog.value = false
                // onJoinRoom gets the upper-cased code; for example, a typed "ab12" joins "AB12".
                onJoinRoom(roomCode)
                return@addOnSuccessListener
            }
            // Uses the id as typed, not upper-cased, because permanent rooms are keyed by login
            // id.
            db.collection("permanent_rooms").document(roomId).get().addOnSuccessListener { permanentRoom ->
                if (permanentRoom.exists()) {
                    // A permanent room with no passcode field stores the empty string here.
                    correctPasscode.value = permanentRoom.getString("passcode") ?: ""
                    // Cleared on each lookup, so a passcode typed for an earlier room is not
                    // carried over.
                    enteredPasscode.value = ""
                    showPasscodeDialog.value = true
                } else {
                    // The create dialog receives the upper-cased code, so a room created from it
                    // is found by the first read next time.
                    newRoomId.value = roomCode
                    showRoomInputDialog.value = false
                    showCreateRoomDialog.value = true
                }
            }
        }
    }) { Text("Join") }

    // Shown over the join dialog, which stays open behind it for another id after a cancel.
    if (showPasscodeDialog.value) {
        AlertDialog(
            onDismissRequest = { showPasscodeDialog.value = false },
            confirmButton = {
                PasscodeConfirmButton(navController, context, enteredPasscode, correctPasscode, roomToBeJoined, showPasscodeDialog)
            },
            dismissButton = { PasscodeCancelButton(showPasscodeDialog) },
            title = { Text("Enter Passcode") },
            text = { PasscodeField(enteredPasscode) }
        )
    }
}
