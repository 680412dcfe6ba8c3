/*
 * Turns each snapshot of a room's user documents into a single count written to shared Compose
 * state.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

// Counts users in the room who joined within the last minute. The caller removes the listener.
fun countLiveUsers(db: FirebaseFirestore, loginId: String, liveUsersInRoom: MutableState<Int>): ListenerRegistration {
    val roomRef = db.collection("permanent_rooms").document(loginId).collection("users")
    return roomRef.addSnapshotListener { snapshot, e ->
        // A failed read keeps the last count rather than showing 0.
        if (e != null) return@addSnapshotListener
        var count = 0
        snapshot?.documents?.forEach { doc ->
            val joinedAt = doc.getLong("joinedAt") ?: 0L
            // Age is measured only when a snapshot arrives, so a user aging past 60 seconds stays
            // counted until the next change; a missing joinedAt reads as 0 and is never live.
            if (System.currentTimeMillis() - joinedAt < 60000) count++
        }
        liveUsersInRoom.value = count
    }
}
