/*
 * Joins the current user to one Firestore chat room and keeps the UI in sync with it. It records
 * the user under the room's users subcollection, deletes messages older than a day, and posts a
 * system join message. One-time reads report visitor and premium totals through callbacks. Six
 * snapshot listeners push the day's message count, premium presence, live user count, announcement
 * and video state, typing names and the ordered message list into the callbacks and Compose
 * MutableState holders. Each listener keeps firing on every change until the caller removes the
 * returned registrations.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * Listeners write the MutableState holders directly. onGetMessages is only read, to seed the
 * premium count from messages the caller already holds.
 */
fun setupPublicRoomLogic(
    db: FirebaseFirestore,
    roomId: String,
    loginId: String,
    userName: String,
    currentYoutubeLink: MutableState<String?>,
    isVideoPlaying: MutableState<Boolean>,
    videoCurrentTime: MutableState<Double>,
    typingUsernames: MutableState<List<String>>,
    onGetTotalVisitors: (Int) -> Unit,
    onGetTodayMessages: (Int) -> Unit,
    onGetPremiumCount: (Int) -> Unit,
    onGetPremiumUsers: (Set<String>) -> Unit,
    onGetMessages: () -> List<ChatMessage>,
    onGetLiveUsers: (Int) -> Unit,
    onSetAnnouncement: (String) -> Unit,
    onSetIsLoadingAnnouncement: (Boolean) -> Unit,
    onSetMessages: (List<ChatMessage>) -> Unit
): List<ListenerRegistration> {
    // User registration & maintenance
    db.collection("rooms").document(roomId).collection("users").document(loginId)
        .set(mapOf("name" to userName, "joinedAt" to System.currentTimeMillis()))

    // 24*60*60*1000 = 86,400,000 ms. The same cutoff drives both the purge and the day's count, so
    // a message stamped exactly at dayAgo matches neither query.
    val dayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
    db.collection("rooms").document(roomId).collection("messages")
        .whereLessThan("timestamp", dayAgo).get().addOnSuccessListener { snap ->
            val batch = db.batch()
            // Every matched document goes into one batch, which is committed without waiting for a
            // result.
            snap.documents.forEach { batch.delete(it.reference) }
            batch.commit()
        }

    db.collection("rooms").document(roomId).collection("users").get()
        .addOnSuccessListener { snap: QuerySnapshot? ->
            val userIds = snap?.documents?.map { it.id } ?: emptyList()
            onGetTotalVisitors(userIds.size)
        }

    val todayMessagesListener = db.collection("rooms").document(roomId).collection("messages")
        .whereGreaterThan("timestamp", dayAgo)
        .addSnapshotListener { snap: QuerySnapshot?, _ ->
            val nonSystem = snap?.documents?.count { 
                // A missing system field counts as a user message, so only documents with system
                // set to true are excluded, such as the join notice below.
                it.getBoolean("system") != true 
            } ?: 0
            onGetTodayMessages(nonSystem)
        }

    // Listen for presence
    val presenceListener = db.collection("rooms").document(roomId).collection("users")
        .addSnapshotListener { snap: QuerySnapshot?, _ ->
            val presentIds = snap?.documents?.map { it.id } ?: emptyList()
            // On every change to the room's users, the full premium set is fetched again and
            // intersected with the present IDs. For example, present [a,b,c] and premium [b,d]
            // gives 1.
            FirebaseFirestore.getInstance().collection("users").whereEqualTo("is_premium", true).get()
                .addOnSuccessListener { premiumSnap ->
                    val premiumIds = premiumSnap.documents.map { it.id }
                    val premiumInRoomCount = presentIds.count { it in premiumIds }
                    onGetPremiumCount(premiumInRoomCount)
                }
        }

    // Fetch all premium users (Registered/Active)
    db.collection("users").whereEqualTo("is_premium", true).get()
        .addOnSuccessListener { snap ->
            val premiumIds = snap.documents.map { it.id }
            onGetPremiumUsers(premiumIds.toSet())
            
            // Initial premium count from message senders
            val usersInChat = onGetMessages().map { it.loginId }.toSet()
            val premiumInChatCount = premiumIds.count { it in usersInChat }
            onGetPremiumCount(premiumInChatCount)
        }

    // Live Users Listener
    val liveUsersListener = db.collection("rooms").document(roomId).collection("users")
        .addSnapshotListener { snap, _ ->
            onGetLiveUsers(snap?.size() ?: 0)
        }

    // Listen for announcement and media changes
    val roomListener = db.collection("rooms").document(roomId).addSnapshotListener { snap, _ ->
        val text = snap?.getString("announcement") ?: "Welcome to the Public Lounge!"
        onSetAnnouncement(text)
        // The loading flag clears on the first snapshot, even when the document or its
        // announcement is absent.
        onSetIsLoadingAnnouncement(false)
        
        // Reset currentYoutubeLink if not exists
        currentYoutubeLink.value = snap?.getString("youtubeVideoUrl")
        // If the fields are absent, playback resets to stopped at 0.0, and the link above becomes
        // null.
        isVideoPlaying.value = snap?.getBoolean("videoPlaying") ?: false
        videoCurrentTime.value = snap?.getDouble("videoCurrentTime") ?: 0.0
    }

    val typingListener = db.collection("rooms").document(roomId).collection("typing")
        .addSnapshotListener { snapshot: QuerySnapshot?, _ ->
            typingUsernames.value = snapshot?.documents?.mapNotNull { 
                val isTyping = it.getBoolean("isTyping") ?: false
                val name = it.getString("name")
                // An entry is kept only if it has a name, isTyping is true and its ID differs from
                // loginId, so users never see their own indicator.
                if (name != null && isTyping && it.id != loginId) name else null
            } ?: emptyList()
        }

    // Listen for messages
    val messagesListener = db.collection("rooms").document(roomId).collection("messages")
        .orderBy("timestamp", Query.Direction.ASCENDING)
        .addSnapshotListener { snapshot: QuerySnapshot?, _ ->
            val list = snapshot?.documents?.mapNotNull { doc ->
                val text = doc.getString("text")
                val sender = doc.getString("sender")
                val ts = doc.getLong("timestamp") ?: 0L
                // A missing timestamp becomes 0 and a missing loginId becomes empty. The media
                // fields stay null.
                val sid = doc.getString("loginId") ?: ""
                val isSys = doc.getBoolean("system") ?: false
                val audioUrl = doc.getString("audioUrl")
                val attachmentUrl = doc.getString("attachmentUrl")
                val attachmentName = doc.getString("attachmentName")
                // Documents lacking text or sender are dropped.
                if (text != null && sender != null) {
                    ChatMessage(text, sender, isSys, ts, sid, audioUrl, attachmentUrl, attachmentName)
                } else null
            } ?: emptyList()
            // The whole list is replaced on each snapshot, in ascending timestamp order.
            onSetMessages(list)
        }

    // Announce the join in chat
    db.collection("rooms").document(roomId).collection("messages")
        .add(mapOf(
            "text" to "$userName joined the Public Room",
            "sender" to "system",
            "timestamp" to System.currentTimeMillis(),
            "system" to true,
        ))

    // Handed back so the caller removes them when it leaves the room
    return listOf(todayMessagesListener, presenceListener, liveUsersListener, roomListener, typingListener, messagesListener)
}
