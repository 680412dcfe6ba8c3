/*
 * Runs two one-time reads in sequence. The first fetches the user's joinedAt from the room's users
 * subcollection. The second counts messages with a later timestamp and writes the count into
 * sessionUnreadCount.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Counts the messages of this login's permanent room that came after this user last joined it.
 * A user who never joined reads every message as unread.
 */
fun loadPermanentRoomUnreadCount(db: FirebaseFirestore, loginId: String, sessionUnreadCount: MutableState<Int>) {
    val roomRef = db.collection("permanent_rooms").document(loginId)
    roomRef.collection("users").document(loginId).get().addOnSuccessListener { user ->
        val joinedAt = user.getLong("joinedAt") ?: 0L
        // The compare is strictly greater, so a message stamped exactly at joinedAt is not
        // counted. With the 0 fallback, every positive timestamp counts.
        roomRef.collection("messages").whereGreaterThan("timestamp", joinedAt).get()
            .addOnSuccessListener { messages -> sessionUnreadCount.value = messages.size() }
    }
}
