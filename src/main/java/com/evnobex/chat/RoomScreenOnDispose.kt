/*
 * Clears a user's Firestore state for a room when a Compose DisposableEffect ends, deleting their
 * presence and typing documents and posting a system leave message.
 */
package com.evnobex.chat

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Presence documents are keyed by userId, but typing documents are keyed by loginId.
 */
class RoomScreenOnDispose(
    private val db: FirebaseFirestore,
    private val roomId: String,
    private val userId: String,
    private val loginId: String,
    private val userName: String
): DisposableEffectResult {
    /**
     * No write's task is awaited, so all three start independently and dispose returns
     * immediately.
     */
    override fun dispose() {
        // Remove user from presence
        db.collection("rooms")
            .document(roomId)
            .collection("users").document(userId)
            .delete()

        // Remove typing indicator
        db.collection("rooms")
            .document(roomId)
            .collection("typing").document(loginId)
            .delete()

        // Send system message
        db.collection("rooms")
            .document(roomId)
            .collection("messages")
            .add(
                mapOf(
                    "text" to "$userName left the room",
                    "sender" to "system",
                    "timestamp" to System.currentTimeMillis(),
                    "system" to true
                )
            )
    }
}
