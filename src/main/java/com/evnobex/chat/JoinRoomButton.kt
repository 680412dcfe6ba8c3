/*
 * Looks up a room ID typed into a dialog and either joins that room or asks for a passcode. A
 * click checks the ID length and reads the rooms document, and if that room is not active it falls
 * back to the permanent_rooms document; each step runs in the previous read's success callback.
 * Results go into shared MutableState flags that the caller's dialogs observe, which closes the
 * room-ID dialog and may open the passcode one.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

private class JoinRoomButton(
    private val db: FirebaseFirestore,
    private val onJoinRoom: (String) -> Unit,
    private val context: Context,
    private val inputRoomId: MutableState<String>,
    private val showRoomInputDialog: MutableState<Boolean>,
    private val correctPasscode: MutableState<String>,
    private val roomToJoin: MutableState<String>,
    private val enteredPasscode: MutableState<String>,
    private val showPasscodeDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // Remembered per db, onJoinRoom and context; the state holders are read through .value at
        // click time, so the lambda always sees the latest typed ID.
        val onJoinClick: () -> Unit = remember(db, onJoinRoom, context) {
            { handleJoinClick(db, context, inputRoomId, onJoinRoom, showRoomInputDialog, correctPasscode, roomToJoin, enteredPasscode, showPasscodeDialog) }
        }

        TextButton(onClick = onJoinClick) { Text("Join") }
    }
}

private fun handleJoinClick(
    firestore: FirebaseFirestore,
    context: Context,
    inputRoomId: MutableState<String>,
    onJoinRoom: (String) -> Unit,
    showRoomInputDialog: MutableState<Boolean>,
    correctPasscode: MutableState<String>,
    roomToJoin: MutableState<String>,
    enteredPasscode: MutableState<String>,
    showPasscodeDialog: MutableState<Boolean>
) {
    // IDs shorter than 4 characters, such as "abc", get a toast and no database read, while "abcd"
    // goes ahead.
    if (inputRoomId.value.length >= 4) {
        // Only success listeners are attached, so a failed read produces no toast and no state
        // change.
        firestore.collection("rooms").document(inputRoomId.value).get().addOnSuccessListener { snapshot ->
            handleRoomSnapshot(firestore, context, inputRoomId, onJoinRoom, showRoomInputDialog, correctPasscode, roomToJoin, enteredPasscode, showPasscodeDialog, snapshot)
        }
    } else {
        Toast.makeText(context, "Enter valid Room ID", Toast.LENGTH_SHORT).show()
    }
}

private fun handleRoomSnapshot(
    firestore: FirebaseFirestore,
    context: Context,
    inputRoomId: MutableState<String>,
    onJoinRoom: (String) -> Unit,
    showRoomInputDialog: MutableState<Boolean>,
    correctPasscode: MutableState<String>,
    roomToJoin: MutableState<String>,
    enteredPasscode: MutableState<String>,
    showPasscodeDialog: MutableState<Boolean>,
    snapshot: DocumentSnapshot
) {
    // Comparing with true treats a missing active field as inactive, which sends the lookup on to
    // the permanent rooms.
    if (snapshot.exists() && snapshot.getBoolean("active") == true) {
        showRoomInputDialog.value = false
        onJoinRoom(inputRoomId.value)
    } else {
        // inputRoomId.value is read again here, so if the ID was edited while the first read was
        // pending, the edited ID is the one looked up.
        firestore.collection("permanent_rooms").document(inputRoomId.value).get().addOnSuccessListener { permanentSnapshot ->
            handlePermanentRoomSnapshot(context, permanentSnapshot, inputRoomId, correctPasscode, roomToJoin, enteredPasscode, showPasscodeDialog, showRoomInputDialog)
        }
    }
}

private fun handlePermanentRoomSnapshot(
    context: Context,
    permanentSnapshot: DocumentSnapshot,
    inputRoomId: MutableState<String>,
    correctPasscode: MutableState<String>,
    roomToJoin: MutableState<String>,
    enteredPasscode: MutableState<String>,
    showPasscodeDialog: MutableState<Boolean>,
    showRoomInputDialog: MutableState<Boolean>
) {
    if (permanentSnapshot.exists()) {
        // A permanent room without a passcode field gets an empty expected passcode; the entered
        // passcode is cleared so the passcode dialog opens blank.
        correctPasscode.value = permanentSnapshot.getString("passcode") ?: ""
        roomToJoin.value = inputRoomId.value
        enteredPasscode.value = ""
        showPasscodeDialog.value = true
        showRoomInputDialog.value = false
    } else {
        Toast.makeText(context, "Room doesn't exist", Toast.LENGTH_SHORT).show()
    }
}
