/*
 * Starts a live listener on the user's account document and a one-time read of banners, filling
 * Compose state. Each user snapshot updates premium status, expiry text and the stored days-left
 * count, and clears premium once it has run out; a missing document logs out. Banners are filtered
 * by the premium flag as it stands when the read returns, so which result arrives first matters.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun loadUserAndBanners(
    db: FirebaseFirestore,
    loginId: String,
    context: Context,
    onLogout: () -> Unit,
    expiryDateFormatted: MutableState<String>,
    isPremium: MutableState<Boolean>,
    banners: MutableState<List<Map<String, String>>>
): ListenerRegistration {
    val userRef = db.collection("users").document(loginId)
    // The caller removes the user listener when home leaves.
    val userListener = userRef.addSnapshotListener { snapshot, e ->
        handleUserSnapshot(context, onLogout, db, loginId, expiryDateFormatted, isPremium, snapshot, e)
    }

    // One-time read: banners are not refreshed when premium status changes later.
    db.collection("banner").get()
        .addOnSuccessListener { snapshot ->
            val list = snapshot.documents.mapNotNull { doc ->
                val url = doc.getString("url")
                val imageUrl = doc.getString("imageUrl") ?: ""
                val premiumOnly = doc.getBoolean("premiumOnly") ?: false
                // Documents without url are dropped; premium-only banners need isPremium true at
                // read time, e.g. a premium user whose snapshot hasn't arrived yet sees them
                // hidden.
                if (url != null && (!premiumOnly || isPremium.value)) mapOf("url" to url, "image" to imageUrl) else null
            }
            banners.value = list
        }
    return userListener
}

private fun handleUserSnapshot(
    context: Context,
    onLogout: () -> Unit,
    firestore: FirebaseFirestore,
    loginId: String,
    expiryDateFormatted: MutableState<String>,
    isPremium: MutableState<Boolean>,
    snapshot: DocumentSnapshot?,
    e: FirebaseFirestoreException?
) {
    // A failed read says nothing about the account, so it neither updates nor logs out.
    if (e != null) return
    if (snapshot != null && snapshot.exists()) {
        val premium = snapshot.getBoolean("is_premium") ?: false
        val expires = snapshot.getLong("premium_expires_at") ?: 0L
        // Integer division truncates toward zero: 36 hours left gives 1, 20 hours gives 0, which
        // counts as expired below.
        val diffDays = (expires - Timestamp.now().toDate().time) / (1000 * 60 * 60 * 24)

        if (premium) {
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            expiryDateFormatted.value = sdf.format(Date(expires))
            firestore.collection("users").document(loginId).update("days_left", diffDays)
        }

        if (premium && diffDays <= 0) {
            firestore.collection("users").document(loginId).update("is_premium", false)
        }

        isPremium.value = premium
    } else {
        Toast.makeText(context, "Your account has been removed. Logging out...", Toast.LENGTH_LONG).show()
        onLogout()
    }
}
