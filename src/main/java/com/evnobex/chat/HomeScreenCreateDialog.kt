/*
 * Writes rooms/{newRoomId} with the current login as creator, marked active and stamped with the
 * device clock, then closes the dialog and opens the room route as its creator.
 */
package com.evnobex.chat

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The Create button of the "Create Room" dialog: writes the private room under the id the join
 * dialog filled in and opens it as its creator, as MainActivity's onCreateRoom does for a random id.
 */
@Composable
fun HomeScreenCreateDialog(
    navController: NavController,
    context: Context,
    newRoomId: MutableState<String>,
    roomIdDescription: MutableState<String>,
    roomDescription: MutableState<String>,
    showCreateRoomDialog: MutableState<Boolean>
) {
    // set replaces any document already stored under that id. The dialog closes and navigation
    // happens only after the write succeeds, so a failed write leaves the dialog open. joinSection
    // lists rooms whose creator matches the login id and whose active flag is true, which is why
    // both fields are written here.
    TextButton(onClick = {
        val roomId = newRoomId.value
        FirebaseFirestore.getInstance().collection("rooms").document(roomId)
            .set(mapOf(
                "creator" to SharedPreferencesHelper.getLoginId(context),
                "active" to true,
                "createdAt" to System.currentTimeMillis()
            ))
            .addOnSuccessListener {
                showCreateRoomDialog.value = false
                // creator=true travels as a query argument of the room route.
                navController.navigate("room/$roomId?creator=true")
            }
    }) { Text("Create") }
}
