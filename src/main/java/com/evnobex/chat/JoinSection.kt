/*
 * Attaches a snapshot listener to this login's active private rooms and rebuilds the whole list on
 * every change. Private rooms come first, followed by the permanent entry, which depends on
 * isPremium at that moment. Each entry is a map with id and type.
 */
package com.evnobex.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Lists the rooms this login can go back to: the active private rooms it created and, for a premium
 * user, its permanent room. A room that is expanded and no longer listed is collapsed. The caller
 * removes the returned listener.
 */
fun joinSection(
    db: FirebaseFirestore,
    loginId: String,
    context: Context,
    isPremium: MutableState<Boolean>,
    onLogout: () -> Unit,
    expandedRoomId: MutableState<String?>,
    roomList: () -> MutableState<List<Map<String, String>>>,
    onRooms: (List<Map<String, String>>) -> Unit
): ListenerRegistration {
    // On a listener error the snapshot is null, so the list holds only the permanent entry, if
    // any.
    return db.collection("rooms").whereEqualTo("creator", loginId).whereEqualTo("active", true)
        .addSnapshotListener { snapshot, _ ->
            val rooms = snapshot?.documents?.map { mapOf("id" to it.id, "type" to "private") }.orEmpty() +
                if (isPremium.value) listOf(mapOf("id" to loginId, "type" to "permanent")) else emptyList()
            // For example, if "AB12" is expanded and AB12 turns inactive, no entry matches, so it
            // is reset to null before onRooms sees the list.
            if (rooms.none { it["id"] == expandedRoomId.value }) expandedRoomId.value = null
            onRooms(rooms)
        }
}
