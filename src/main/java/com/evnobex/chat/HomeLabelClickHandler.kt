/*
 * Builds the click callback for a home-screen label, with a shared boolean lock guarding the
 * click. The callback sets the lock, matches the label text, starts that label's action, and
 * launches a coroutine in the given scope to release the lock later. The navigation labels clear
 * it after 800 ms, and two labels hand the release to helper types. "Premium Chat" reads the
 * caller's room document from Firestore and passes the snapshot to a handler.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun createHomeLabelClickHandler(
    label: String,
    navController: NavController,
    db: FirebaseFirestore,
    loginId: String,
    onCreateRoom: () -> Unit,
    scope: CoroutineScope,
    clickLocked: MutableState<Boolean>,
    showRoomInputDialog: MutableState<Boolean>
): () -> Unit = {
    clickLocked.value = true

    when (label) {
        "Private Chat" -> {
            onCreateRoom()
            scope.launch {
                with(ClickLockRelease(clickLocked)) { release() }
            }
        }
        "Join Chat" -> {
            showRoomInputDialog.value = true
            scope.launch {
                with(ClickLockReleaseAlt(clickLocked)) { release() }
            }
        }
        "Go Premium" -> {
            navController.navigate("premium")
            scope.launch {
                delay(800)
                clickLocked.value = false
            }
        }
        "Admin Panel" -> {
            navController.navigate("admin_panel")
            scope.launch {
                delay(800)
                clickLocked.value = false
            }
        }
        "Join Public Chat" -> {
            navController.navigate("public_room")
            scope.launch {
                delay(800)
                clickLocked.value = false
            }
        }
        "Premium Chat" -> {
            // The document id is the login id, so each user maps to a single document in
            // "permanent_rooms".
            val roomRef = db.collection("permanent_rooms").document(loginId)
            val roomData = mapOf(
                "owner" to loginId,
                "passcode" to "1234",
                "createdAt" to System.currentTimeMillis()
            )
            roomRef.get()
                .addOnSuccessListener { doc ->
                    RoomSnapshotHandler(
                        roomRef,
                        roomData,
                        navController,
                        loginId
                    )(doc)
                }
            // Released whether or not the read succeeds, as the other branches release it.
            scope.launch {
                delay(800)
                clickLocked.value = false
            }
        }
    }
}
