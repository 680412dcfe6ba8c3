/*
 * Handles a fetched room document. If it is absent, it writes roomData to roomRef and navigates
 * only after the write succeeds. If it is present, it navigates at once.
 */
package com.evnobex.chat

import androidx.navigation.NavController
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Firestore document get listener logic
 */
class RoomSnapshotHandler(
    private val roomRef: DocumentReference,
    private val roomData: Map<String, Any>,
    private val navController: NavController,
    private val loginId: String
) : (DocumentSnapshot) -> Unit
{
    override operator fun invoke(snapshot: DocumentSnapshot) {
        if (!snapshot.exists()) {
            // Only a success listener is attached, so a failed write leads to no navigation.
            roomRef.set(roomData)
                .addOnSuccessListener(NavigateToRoom(navController, loginId)::invoke)
        } else {
            navController.navigate("permanent_room/$loginId")
        }
    }
}
