/*
 * Provides an admin screen for reviewing payment-proof uploads stored in Firestore, approving or
 * rejecting them, watching user and referral counts, and broadcasting notifications. AdminPanel
 * owns all screen state and keeps two snapshot listeners on "uploads" and "users" that write into
 * that state. Each upload is drawn by AdminCard, whose confirm dialogs call approveUser or
 * rejectUser. Those functions write to "users", "uploads" and "system_notifications" and use the
 * same id in every collection, because an upload's document id is its user id.
 * ReferralLeaderboardSection and ReferralCard show the per-user referral figures that the users
 * listener builds.
 */
package com.evnobex.chat

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Root admin screen. Every value shown is held in remembered state that the snapshot listeners
 * overwrite, so an incoming snapshot triggers a recomposition with fresh data.
 */
@Composable
fun AdminPanel(navController: NavController) {
    val context = LocalContext.current
    // One Firestore handle is shared by both listeners, the notification dialog and every
    // AdminCard.
    val db = FirebaseFirestore.getInstance()
    // Takes "all", "pending", "approved" or "rejected". Apart from "all", these are exactly the
    // upload status strings, so the listener compares them directly against each document's
    // status.
    var filter by remember { mutableStateOf("all") }
    var searchQuery by remember { mutableStateOf("") }
    // Holds only the filtered, sorted entries for display. The tab counts are computed separately
    // from the unfiltered set.
    var uploads by remember { mutableStateOf(listOf<UploadEntry>()) }

    var totalUsers by remember { mutableStateOf(0) }
    var premiumUsers by remember { mutableStateOf(0) }
    var referralStats by remember { mutableStateOf(listOf<ReferralStat>()) }
    var showAll by remember { mutableStateOf(false) }
    var pendingCount by remember { mutableStateOf(0) }
    var approvedCount by remember { mutableStateOf(0) }
    var rejectedCount by remember { mutableStateOf(0) }
    // Id of the last card approved or rejected. A single value means at most one card is
    // highlighted, and nothing in this screen resets it to null.
    var highlightedUserId by remember { mutableStateOf<String?>(null) }

    // State for the notification dialog. The text, link and target fields are not cleared after
    // sending, so they reappear the next time the dialog opens.
    var showNotifDialog by remember { mutableStateOf(false) }
    var notifText by remember { mutableStateOf("") }
    var notifLink by remember { mutableStateOf("") }
    // "everyone" is the default target and is sent as the loginId value unchanged.
    var notifLoginId by remember { mutableStateOf("everyone") }

    // Both listeners are removed when the filter or search changes or the panel leaves, so only
    // the current pair is live.
    DisposableEffect(filter, searchQuery) {
        // The lambda captures the filter and searchQuery of the effect run that created it, which
        // is why the effect is keyed on both. A new listener receives a fresh snapshot and
        // re-filters with the current values.
        val uploadsListener = db.collection("uploads")
            .addSnapshotListener { snapshot, e ->
                // A failed read keeps the list and counts shown rather than emptying them.
                if (e != null) return@addSnapshotListener
                // Each document's id is taken as the user id. Documents without fileUrl are
                // dropped. A missing uploadedAt becomes 0, which sorts last, and a missing status
                // counts as "pending".
                val all = snapshot?.documents?.mapNotNull { doc ->
                    val userId = doc.id
                    val url = doc.getString("fileUrl") ?: return@mapNotNull null
                    val timestamp = doc.getLong("uploadedAt") ?: 0L
                    val status = doc.getString("status") ?: "pending"
                    UploadEntry(userId, url, timestamp, status)
                } ?: emptyList()
                // Both conditions must hold. For example, with filter "pending" and search "ab",
                // an entry with status "pending" and user id "xAbc" is kept because the match
                // ignores case. A blank search keeps every entry that passes the status check.
                val filtered = all.filter {
                    (filter == "all" || it.status == filter) &&
                            (searchQuery.isBlank() || it.userId.contains(searchQuery, ignoreCase = true))
                }
                // Newest uploads come first, by uploadedAt in descending order.
                uploads = filtered.sortedByDescending { it.uploadedAt }
                // These counts come from `all`, not `filtered`, so the tab badges stay the same
                // while the search or selected tab changes.
                pendingCount = all.count { it.status == "pending" }
                approvedCount = all.count { it.status == "approved" }
                rejectedCount = all.count { it.status == "rejected" }
            }

        // On error the snapshot is null and the callback returns early, so the previous totals and
        // leaderboard stay on screen.
        val usersListener = db.collection("users")
            .addSnapshotListener { snapshot, _ ->
                val users = snapshot?.documents ?: return@addSnapshotListener
                totalUsers = users.size
                // Only an explicit true counts. A missing or false is_premium is not counted as
                // premium.
                premiumUsers = users.count { it.getBoolean("is_premium") == true }

                // Missing counters default to 0 and the Long values are narrowed to Int. The list
                // is ordered by total invites, highest first.
                referralStats = users.map { doc ->
                    ReferralStat(
                        userId = doc.id,
                        total = (doc.getLong("referrals") ?: 0).toInt(),
                        premium = (doc.getLong("premiumReferrals") ?: 0).toInt(),
                        rewardGiven = doc.getBoolean("referralRewardGiven") ?: false
                    )
                }.sortedByDescending { it.total }
            }
        // Both listeners are detached together, before the next effect run or when the panel
        // leaves composition.
        onDispose {
            uploadsListener.remove()
            usersListener.remove()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(Color(0xFF0F2027), Color(0xFF203A43), Color(0xFF2C5364)),
                    start = Offset(0f, 1000f),
                    end = Offset(1000f, 0f)
                )
            )
            .padding(16.dp)
    ) {
        // The whole page scrolls as one column. Because of that, the leaderboard's lazy list below
        // must be given a maximum height.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Returns to the previous navigation destination.
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(painter = painterResource(id = R.drawable.ic_x), contentDescription = "Back")
            }

            Text("Admin Dashboard", style = MaterialTheme.typography.headlineSmall.copy(fontSize = 22.sp))
            Spacer(modifier = Modifier.height(8.dp))
            // Both numbers come from the users listener and stay 0 until its first snapshot
            // arrives.
            Text("Users: $totalUsers | Premium: $premiumUsers", color = Color.White, fontSize = 14.sp)

            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = { showNotifDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5)) // A nice blue color
            ) {
                Text("Create Notification", color = Color.White)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The leaderboard receives the expand flag and a toggle, so its expanded state lives
            // here and survives its own recompositions.
            ReferralLeaderboardSection(
                referralStats = referralStats,
                showAll = showAll,
                onToggle = { showAll = !showAll }
            )

            Spacer(modifier = Modifier.height(12.dp))
            val tabs = listOf("All", "Pending", "Approved", "Rejected")
            // Derives the tab from the filter string. Any unrecognised value selects the "All" tab
            // at index 0.
            val selectedIndex = when (filter) {
                "pending" -> 1
                "approved" -> 2
                "rejected" -> 3
                else -> 0
            }

            TabRow(
                selectedTabIndex = selectedIndex,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Only the index is used. The labels are rebuilt below so the counts can be placed
                // next to them.
                tabs.forEachIndexed { index, _ ->
                    Tab(
                        selected = selectedIndex == index,
                        onClick = {
                            filter = when (index) {
                                1 -> "pending"
                                2 -> "approved"
                                3 -> "rejected"
                                else -> "all"
                            }
                        },
                        text = {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val label = when (index) {
                                    1 -> "Pending"
                                    2 -> "Approved"
                                    3 -> "Rejected"
                                    else -> "All"
                                }
                                // The "All" tab gets null, so it shows a label but no count.
                                val count = when (index) {
                                    1 -> pendingCount
                                    2 -> approvedCount
                                    3 -> rejectedCount
                                    else -> null
                                }
                                Text(label, maxLines = 1)
                                if (count != null) {
                                    Spacer(Modifier.width(4.dp))
                                    Text("($count)", fontSize = 12.sp, maxLines = 1)
                                }
                            }
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // Every keystroke changes searchQuery, which re-keys the effect and recreates both
            // listeners.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                label = { Text("Search by User ID") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Cards are composed with forEach inside the scrolling column rather than lazily, so
            // every filtered upload is composed at once.
            uploads.forEach { upload ->
                AdminCard(
                    upload = upload,
                    context = context,
                    db = db,
                    highlightedUserId = highlightedUserId,
                    onHighlight = { highlightedUserId = it }
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        if (showNotifDialog) {
            // Send first checks the text, then adds a system_notifications document with the
            // target loginId, text, link, a millisecond timestamp and an empty readBy list. The
            // add's result is not awaited, so "Notification sent!" appears right away and the
            // dialog closes.
            AlertDialog(
                onDismissRequest = { showNotifDialog = false },
                title = { Text("Create Notification") },
                text = {
                    Column {
                        OutlinedTextField(
                            value = notifText,
                            onValueChange = { notifText = it },
                            label = { Text("Notification Text") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = notifLink,
                            onValueChange = { notifLink = it },
                            label = { Text("Link (Optional)") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = notifLoginId,
                            onValueChange = { notifLoginId = it },
                            label = { Text("Target Login ID (or 'everyone')") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        // Check for either normal or smart quotes in the text
                        if (notifText.contains("'") || notifText.contains("‘") || notifText.contains("’")) {
                            // Only the notification text is checked, for straight or curly
                            // apostrophes. Returning early keeps the dialog open with the typed
                            // values intact.
                            Toast.makeText(context, "Error: Remove apostrophes ' from the text.", Toast.LENGTH_LONG).show()
                            return@TextButton
                        }

                        // If no quotes are found, proceed to create the object and save it
                        val notification = mapOf(
                            "loginId" to notifLoginId,
                            "text" to notifText,
                            "link" to notifLink,
                            "timestamp" to System.currentTimeMillis(),
                            "readBy" to emptyList<String>()
                        )
                        db.collection("system_notifications").add(notification)
                        Toast.makeText(context, "Notification sent!", Toast.LENGTH_SHORT).show()
                        showNotifDialog = false
                    }) {
                        Text("Send")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showNotifDialog = false }) {
                        Text("Cancel")
                    }
                }
            )
        }
    }
}

/**
 * Shows one upload with its date, image and status badge. Approve and reject each go through a
 * local confirmation dialog before calling approveUser or rejectUser and marking the card as
 * highlighted.
 */
@Composable
fun AdminCard(
    upload: UploadEntry,
    context: Context,
    db: FirebaseFirestore,
    highlightedUserId: String?,
    onHighlight: (String) -> Unit
) {
    var showApproveDialog by remember { mutableStateOf(false) }
    var showRejectDialog by remember { mutableStateOf(false) }

    // onHighlight runs as soon as approveUser has started its writes, so the card turns green
    // before the update has succeeded.
    if (showApproveDialog) {
        AlertDialog(
            onDismissRequest = { showApproveDialog = false },
            title = { Text("Approve Payment?") },
            text = { Text("Are you sure you want to approve ${upload.userId} as premium?") },
            confirmButton = {
                TextButton(onClick = {
                    approveUser(upload.userId, context)
                    onHighlight(upload.userId)
                    showApproveDialog = false
                }) { Text("Yes", color = Color(0xFF2E7D32)) }
            },
            dismissButton = {
                TextButton(onClick = { showApproveDialog = false }) { Text("Cancel") }
            }
        )
    }

    // Rejection receives the shared db handle, while approval obtains its own instance.
    if (showRejectDialog) {
        AlertDialog(
            onDismissRequest = { showRejectDialog = false },
            title = { Text("Reject Payment?") },
            text = { Text("Are you sure you want to reject ${upload.userId}'s proof?") },
            confirmButton = {
                TextButton(onClick = {
                    rejectUser(upload.userId, context, db)
                    onHighlight(upload.userId)
                    showRejectDialog = false
                }) { Text("Yes", color = Color.Red) }
            },
            dismissButton = {
                TextButton(onClick = { showRejectDialog = false }) { Text("Cancel") }
            }
        )
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (highlightedUserId == upload.userId) Color(0xFFD0F8CE) else Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("User: ${upload.userId}", fontWeight = FontWeight.Bold, color = Color.Black)
            // uploadedAt is in milliseconds and is formatted in the device locale and time zone. A
            // missing value, read as 0, shows the 1970 epoch.
            Text(
                "Uploaded: ${
                    SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                        .format(Date(upload.uploadedAt))
                }",
                fontSize = 13.sp,
                color = Color.Black
            )

            Spacer(modifier = Modifier.height(8.dp))
            // Coil loads the proof image from fileUrl asynchronously into a fixed 200 dp tall box.
            Image(
                painter = rememberAsyncImagePainter(model = upload.fileUrl),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(12.dp))
            )

            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Each known status has its own colour, and any other status string is shown in
                // gray.
                val statusColor = when (upload.status) {
                    "pending" -> Color(0xFFFFA000)
                    "approved" -> Color(0xFF00C853)
                    "rejected" -> Color.Red
                    else -> Color.Gray
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(statusColor)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(upload.status.uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
                }

                // Action buttons appear only on pending uploads. Once the listener reports a new
                // status, the card loses its buttons.
                if (upload.status == "pending") {
                    Row {
                        Button(onClick = { showApproveDialog = true }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00C853))) { Text("✅ Approve") }
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(onClick = { showRejectDialog = true }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) { Text("❌ Reject") }
                    }
                }
            }
        }
    }
}

/**
 * Grants premium for 30 days. Every follow-up write runs only after the users document update
 * succeeds. Firestore's update fails when that document does not exist, and in that case only the
 * failure toast appears.
 */
fun approveUser(userId: String, context: Context) {
    val db = FirebaseFirestore.getInstance()
    val now = System.currentTimeMillis()

    // The expiry is 30L·24·60·60·1000 = 2,592,000,000 ms past now. The Long literal keeps this
    // from overflowing Int, whose maximum is 2,147,483,647.
    val data = mapOf(
        "is_premium" to true,
        "premium_activated_at" to now,
        "premium_expires_at" to now + (30L * 24 * 60 * 60 * 1000),
        "days_left" to 30
    )

    // The upload status change, referrer increment and notification below are started
    // independently and not awaited. The success toast appears before any of them finish.
    db.collection("users").document(userId).update(data).addOnSuccessListener {
        // Setting "approved" moves the upload out of the Pending tab through the uploads listener.
        db.collection("uploads").document(userId).update("status", "approved")

        // Increments the referrer's premiumReferrals count
        db.collection("users")
            .document(userId)
            .get()
            .addOnSuccessListener { approvedUserDoc ->
                val referredBy = approvedUserDoc.getString("referredBy")
                // Runs only when the approved user has a referredBy id. FieldValue.increment adds
                // 1 atomically on the server and sets the field to 1 if it is absent.
                if (referredBy != null) {
                    val referrerRef = db.collection("users").document(referredBy)
                    referrerRef.update("premiumReferrals", FieldValue.increment(1))
                }
            }

        // This notification targets the user's own id and, unlike admin-composed ones, carries a
        // title.
        val notification = mapOf(
            "loginId" to userId,
            "title" to "🎉 You're Premium Now!",
            "text" to "Your payment has been approved. Enjoy all premium features!",
            "timestamp" to now,
            "readBy" to emptyList<String>()
        )

        // The outcome is only logged. The admin sees no toast for this write.
        db.collection("system_notifications").add(notification)
            .addOnSuccessListener {
                Log.d("Notification", "Notification for user $userId added successfully.")
            }
            .addOnFailureListener { e ->
                Log.e("Notification", "Failed to add notification: ${e.message}")
            }

        Toast.makeText(context, "✅ Approved $userId as premium!", Toast.LENGTH_SHORT).show()
    }.addOnFailureListener {
        // Reports only a failure of the users update. Failures of the later writes are not shown
        // here.
        Toast.makeText(context, "❌ Failed to approve", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Changes only the upload's status and leaves the user's premium fields alone. No failure listener
 * is attached, so a failed update shows nothing.
 */
fun rejectUser(userId: String, context: Context, db: FirebaseFirestore) {
    db.collection("uploads").document(userId)
        .update("status", "rejected")
        .addOnSuccessListener {
            // Sent only after the status update succeeds, telling the user to upload a clearer
            // image.
            val notification = mapOf(
                "loginId" to userId,
                "title" to "Request Rejected",
                "text" to "Your payment proof was rejected. Please upload a clearer image.",
                "timestamp" to System.currentTimeMillis(),
                "readBy" to emptyList<String>()
            )
            db.collection("system_notifications").add(notification)

            // The toast confirms the status write. The notification add is not awaited.
            Toast.makeText(context, "❌ Rejected $userId", Toast.LENGTH_SHORT).show()
        }
}

/**
 * Shows one user's invite and premium-referral totals, with a crown instead of a person icon for
 * the top entry.
 */
@Composable
fun ReferralCard(stat: ReferralStat, isTopUser: Boolean = false) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("${if (isTopUser) "👑" else "👤"} ${stat.userId}", fontWeight = FontWeight.Bold, color = Color.Black)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("📨 Invites: ${stat.total}", color = Color.Black)
                Text("💎 Premium: ${stat.premium}", color = Color.Black)
            }
            // The reward line appears only when referralRewardGiven was stored as true.
            if (stat.rewardGiven) {
                Text("🏅 Reward Unlocked", fontSize = 13.sp, color = Color(0xFF4CAF50))
            }
        }
    }
}

/**
 * Shows the top five referrers, or all of them, with a button that flips the caller's showAll
 * flag.
 */
@Composable
fun ReferralLeaderboardSection(
    referralStats: List<ReferralStat>,
    showAll: Boolean,
    onToggle: () -> Unit
) {
    // The input is already sorted. sortedByDescending is stable, so users with equal totals keep
    // their incoming order.
    val sortedStats = referralStats.sortedByDescending { it.total }
    // take(5) returns the whole list when there are fewer than five users.
    val topStats = if (showAll) sortedStats else sortedStats.take(5)

    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Referral Leaderboard", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))

        // The maximum height, 260 dp collapsed or 1000 dp expanded, bounds the lazy list inside
        // the scrolling page. Longer lists scroll within this box.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.heightIn(max = if (showAll) 1000.dp else 260.dp)
        ) {
            // Index 0 is the highest total, so only that card gets the crown. Among tied users,
            // the first in order wins.
            itemsIndexed(topStats) { index, stat ->
                ReferralCard(stat, isTopUser = index == 0)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The label shows what the next tap will do, not the current mode.
        TextButton(onClick = { onToggle() }) {
            Text(if (showAll) "View Top 5" else "View All", color = Color.White)
        }
    }
}
