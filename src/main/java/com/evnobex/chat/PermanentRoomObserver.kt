/*
 * Registered on a lifecycle, it deletes permanent_rooms/{roomId}/typing/{loginId} on ON_STOP
 * unless isLeaving is true; every other event is ignored.
 */
package com.evnobex.chat

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Clears this user's typing status in the permanent room when the app goes to the background.
 * isLeaving is read at each event, so a leave already under way clears the status itself.
 */
class PermanentRoomObserver(
    private val firestore: FirebaseFirestore,
    private val roomId: String,
    private val loginId: String,
    private val isLeaving: State<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ON_STOP comes each time the app goes to the background, so the delete may run many
        // times. Deleting an already missing document still succeeds in Firestore.
        if (event == Lifecycle.Event.ON_STOP && !isLeaving.value) {
            firestore.collection("permanent_rooms").document(roomId)
                .collection("typing").document(loginId).delete()
        }
    }
}
