package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore

// Counts users in the room who joined within the last minute.
fun countLiveUsers(db: FirebaseFirestore, loginId: String, liveUsersInRoom: MutableState<Int>) {
    val roomRef = db.collection("permanent_rooms").document(loginId).collection("users")
    roomRef.addSnapshotListener { snapshot, _ ->
        var count = 0
        snapshot?.documents?.forEach { doc ->
            val joinedAt = doc.getLong("joinedAt") ?: 0L
            if (System.currentTimeMillis() - joinedAt < 60000) count++
        }
        liveUsersInRoom.value = count
    }
}
