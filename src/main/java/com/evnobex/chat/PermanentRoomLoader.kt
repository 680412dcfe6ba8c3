/*
 * Connects a permanent chat room's Firestore data to Compose state. One-off reads fill the premium
 * user set, the user's own premium flag and the room passcode, and the recording listener attaches
 * at once. Only if the room document read succeeds and the room exists does it record the user as
 * joined and attach the member, typing and message listeners. Every listener goes through keep, so
 * the returned handle removes them all, including any that a slower read attaches after removal.
 */
package com.evnobex.chat

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

fun loadPermanentRoom(
    db: FirebaseFirestore,
    roomId: String,
    loginId: String,
    premiumUsers: MutableState<Set<String>>,
    recordingUsers: MutableState<List<String>>,
    isPremium: MutableState<Boolean>,
    currentPasscode: MutableState<String>,
    userName: String,
    isOwner: Boolean,
    hasJoined: MutableState<Boolean>,
    context: Context,
    navController: NavController,
    wasKicked: MutableState<Boolean>,
    isExiting: MutableState<Boolean>,
    liveUsers: MutableState<Int>,
    localYouTubePlayer: MutableState<YouTubePlayer?>,
    typingUsernames: MutableState<List<String>>,
    messages: MutableState<List<ChatMessage>>,
    isLoading: MutableState<Boolean>
): ListenerRegistration {
    // Every snapshot listener below, for the caller to remove when the room screen leaves; one that
    // a read still under way attaches after that is removed at once.
    val registrations = mutableListOf<ListenerRegistration>()
    var removed = false
    fun keep(registration: ListenerRegistration) {
        registrations += registration
        if (removed) registration.remove()
    }

    // The set is replaced whole on success. There is no failure listener, so the previous value
    // stays if the query fails.
    db.collection("users")
        .whereEqualTo("is_premium", true)
        .get()
        .addOnSuccessListener { result ->
            val ids = result.documents.mapNotNull { it.id }
            Log.d("PERM", "Premium Users: $ids")
            premiumUsers.value = ids.toSet()
        }

    val recordingRef = db.collection("permanent_rooms")
        .document(roomId)
        .collection("recording")

    // A listener error gives a null snapshot, which clears the list rather than keeping the old
    // one.
    keep(recordingRef.addSnapshotListener { snapshot, _ ->
        val recording = snapshot?.documents?.mapNotNull { doc ->
            val b = doc.getBoolean("isRecording") ?: false
            val name = doc.getString("name")
            val uid = doc.id
            // Keeps only other users who are recording and have a name. For example, {a: true,
            // "Ann"}, {me: true, "Me"} and {b: false, "Bo"} give ["Ann"].
            if (b && uid != loginId && name != null) name else null
        } ?: emptyList()
        recordingUsers.value = recording
    })

    db.collection("users").document(loginId).get()
        .addOnSuccessListener { doc ->
            isPremium.value = doc.getBoolean("is_premium") == true
        }

    val roomDoc = db.collection("permanent_rooms").document(roomId)
    roomDoc.get().addOnSuccessListener { snapshot ->
        if (snapshot.exists()) {
            // A room with no passcode field gives an empty string.
            currentPasscode.value = snapshot.getString("passcode") ?: ""

            val userDoc = roomDoc.collection("users").document(loginId)
            userDoc.get().addOnSuccessListener { userSnap ->
                if (!userSnap.exists()) {
                    userDoc.set(mapOf("name" to userName, "joinedAt" to System.currentTimeMillis()))
                    roomDoc.collection("messages").add(
                        mapOf(
                            "text" to "$userName joined the room",
                            "sender" to "system",
                            "timestamp" to System.currentTimeMillis(),
                            "system" to true
                        )
                    )
                }
                // This is set before the kick listener attaches, because that listener acts only
                // while hasJoined is true.
                hasJoined.value = true

                if (!isOwner) {
                    // For non-owners, a missing member document or a null snapshot counts as
                    // removal. wasKicked limits this to one toast and one navigation.
                    keep(userDoc.addSnapshotListener { snap, _ ->
                        if (hasJoined.value && !wasKicked.value && (snap == null || !snap.exists())) {
                            wasKicked.value = true
                            Toast.makeText(
                                context,
                                if (isExiting.value) "You’ve exited from the room" else "You’ve been removed from the room",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Clears the back stack through the existing home entry before pushing
                            // home, so the room cannot be reached with Back.
                            navController.navigate("home") { popUpTo("home") { inclusive = true } }
                        }
                    })
                }
            }

            // Attached without waiting for the member-document read above, so the count may not
            // yet include this user.
            keep(roomDoc.collection("users").addSnapshotListener { snapshot, e ->
                if (e != null) {
                    Log.e("PERM", "User listener failed: ${e.message}")
                    return@addSnapshotListener
                }
                val count = snapshot?.documents?.size ?: 0
                liveUsers.value = count
                // Only the owner pauses the player, and only once the member count reaches zero.
                if (liveUsers.value == 0 && isOwner) {
                    localYouTubePlayer.value?.pause()
                }
                if (isOwner) {
                    // The owner writes the count on every member snapshot, even when it has not
                    // changed.
                    db.collection("permanent_rooms").document(roomId).update("live_count", count)
                }
            })

            val typingRef = db.collection("permanent_rooms").document(roomId).collection("typing")
            keep(typingRef.addSnapshotListener { snap, _ ->
                val typingList = snap?.documents?.mapNotNull { doc ->
                    val isTyping = doc.getBoolean("isTyping") ?: false
                    val name = doc.getString("name")
                    val uid = doc.id
                    // Same filter as the recording list: other users who are typing and have a
                    // name.
                    if (isTyping && uid != loginId && name != null) name else null
                } ?: emptyList()
                typingUsernames.value = typingList
            })

            // Each snapshot replaces the whole message list in ascending timestamp order.
            keep(roomDoc.collection("messages")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        // The callback does not return here, so a null snapshot that comes with an
                        // error clears the messages.
                        Log.e("PermanentRoom", "Error fetching messages: $e")
                    }
                    val newMessages = snapshot?.documents?.mapNotNull { doc ->
                        val text = doc.getString("text")
                        val sender = doc.getString("sender")
                        // Absent fields default to an empty loginId, timestamp 0 and non-system.
                        // Documents without text or sender are dropped.
                        val loginIdMsg = doc.getString("loginId") ?: ""
                        val time = doc.getLong("timestamp") ?: 0L
                        val isSystem = doc.getBoolean("system") ?: false
                        val audioUrl = doc.getString("audioUrl")
                        val attachmentUrl = doc.getString("attachmentUrl")
                        val attachmentName = doc.getString("attachmentName")
                        if (text != null && sender != null) {
                            ChatMessage(text, sender, isSystem, time, loginIdMsg, audioUrl, attachmentUrl, attachmentName)
                        } else null
                    } ?: emptyList()
                    messages.value = newMessages
                })
        }
        // Cleared after any successful room read, even if the room does not exist. It stays true
        // if the read fails.
        isLoading.value = false
    }
    // Setting removed before removing the listeners makes any listener attached later remove
    // itself in keep.
    return ListenerRegistration {
        removed = true
        registrations.forEach { it.remove() }
    }
}
