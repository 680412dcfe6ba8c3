/*
 * Builds the chat app's home screen and keeps its data live while the screen is shown. Remembered
 * state holders are created once and handed to helper functions and child composables, which read
 * them or write them through passed setters. Two LaunchedEffects and two DisposableEffects, all
 * keyed on loginId, start the Firestore work: user and banner loading, live-user counting, banner
 * rotation, permanent-room unread counting, system notifications and joined rooms. Each listener
 * is removed when the screen leaves or the login changes. The Scaffold draws the top bar and
 * content, and two boolean flags decide whether the join-room or create-room dialog is layered on
 * top.
 */
package com.evnobex.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Star
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

@Composable
fun HomeScreen(
    navController: NavController,
    onCreateRoom: () -> Unit,
    onJoinRoom: (String) -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val db = FirebaseFirestore.getInstance()
    // When no login id is stored, "Guest" becomes the key for every effect below and for the
    // readBy and target checks on notifications.
    val loginId = SharedPreferencesHelper.getLoginId(context) ?: "Guest"

    val showCreateDialog = remember { mutableStateOf(false) }


    // Decides the first entry of homeActions, and is also handed to loadUserAndBanners and
    // joinSection.
    val isPremium = remember { mutableStateOf(false) }

    val showRoomInputDialog = remember { mutableStateOf(false) }
    // Holds the text typed into InputRoomIdField, which HomeScreenJoinDialog then reads.
    val roomToBeJoined = remember { mutableStateOf("") }
    // Handed to HomeScreenJoinDialog as well as guarding its own dialog, so the join flow holds
    // the flag that shows the create dialog.
    val showCreateRoomDialog = remember { mutableStateOf(false) }
    val newRoomId = remember { mutableStateOf("") }
    // The join dialog and the create dialog both receive these three holders, so both work on the
    // same room values.
    val roomDescription = remember { mutableStateOf("") }
    val roomIdDescription = remember { mutableStateOf("") }

    // Only joinSection receives this holder; nothing else here reads it.
    val expandedRoomId = remember { mutableStateOf<String?>(null) }
    // Replaced as a whole by the joinSection callback, never merged.
    val roomList = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    // Recomputed by syncRoomCount whenever roomList.value changes.
    val roomCount = remember { mutableStateOf(0) }

    val selectedTabIndex = remember { mutableStateOf(0) }

    val expiryDateFormatted = remember { mutableStateOf("") }
    val banners = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    // Written both by rotateBanners and by setCurrentBannerIndex, which applies an updater to the
    // current value, e.g. an update of { it + 1 } turns 2 into 3.
    val currentBannerIndex = remember { mutableStateOf(0) }
    val clickLocked = remember { mutableStateOf(false) }
    val liveUsersInRoom = remember { mutableStateOf(0) }

    // When loginId changes, this coroutine is cancelled, so the finally block removes the old
    // listeners before the new run registers fresh ones.
    LaunchedEffect(loginId) {
        // Both listeners are registered before rotateBanners suspends, so the finally block always
        // has handles to remove.
        val userListener = loadUserAndBanners(db, loginId, context, onLogout, expiryDateFormatted, isPremium, banners)
        val liveUsersListener = countLiveUsers(db, loginId, liveUsersInRoom)
        // The rotation runs until home leaves; the listeners are removed with it.
        try {
            rotateBanners(banners, currentBannerIndex)
        } finally {
            userListener.remove()
            liveUsersListener.remove()
        }
    }

    val coroutineScope = rememberCoroutineScope()

    // --- Sidebar & Notifications ---
    var hasUnread by remember { mutableStateOf(false) }
    var notificationsExpanded by remember { mutableStateOf(false) }

    var notifications by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }

    val sessionUnreadCount = remember { mutableStateOf(0) } // Count for unread messages in all permanent rooms

    // --- Fetch unread messages across permanent rooms ---
    LaunchedEffect(loginId) {

        loadPermanentRoomUnreadCount(db, loginId, sessionUnreadCount)
        
    }
    // --- Sidebar listener ---
    val notificationRef = db.collection("system_notifications")
        .orderBy("timestamp", Query.Direction.DESCENDING)

    // The snapshot result replaces notifications and hasUnread wholesale; a null snapshot after an
    // error yields an empty list, which also clears the unread flag.
    // One listener while home is shown (not one per recomposition), removed when home leaves.
    DisposableEffect(loginId) {
        // The query covers the whole collection and filtering happens on the client, so every
        // document arrives here. mapNotNull keeps the newest-first order.
        val notificationListener = notificationRef.addSnapshotListener { snapshot, error ->
            val allNotifications = snapshot?.documents?.mapNotNull { doc ->
                val readBy = (doc.get("readBy") as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
                // Example: readBy ["alice"] with loginId "bob" gives unread true, and once "bob"
                // is added to readBy it gives false.
                val isUnread = !readBy.contains(loginId)
                val targetLoginId = doc.getString("loginId") // can be "everyone" or null

                // --- Filter logic ---
                val shouldInclude = when (targetLoginId) {
                    // This branch compares against the value of loginId. A document with no
                    // loginId field falls to else and is hidden.
                    loginId -> true        // matches current user
                    "everyone" -> true        // visible to all
                    else -> false                 // hide all other users' messages
                }
                if (!shouldInclude) return@mapNotNull null



                // A targeted document without text is dropped altogether.
                val text = doc.getString("text") ?: return@mapNotNull null
                val storedLoginId = doc.getString("loginId") ?: ""


                // A missing link becomes "", which the click handler treats as nothing to open.
                val link = doc.getString("link") ?: ""
                mapOf(
                    "id" to doc.id,
                    "text" to text,
                    "link" to link,
                    "unread" to isUnread,
                    "loginId" to storedLoginId
                )
            } ?: emptyList()

            // The badge is lit if at least one included notification is unread for this login.
            hasUnread = allNotifications.any { it["unread"] == true }
            notifications = allNotifications
        }
        onDispose { notificationListener.remove() }
    }

    // Keyed on loginId, so rooms are reloaded only when the login changes; the callback replaces
    // roomList.value rather than merging. The listener is removed when home leaves.
    DisposableEffect(loginId) {


        // joinSection is given a lambda that returns the roomList holder, so it reads the holder's
        // current state whenever it calls it. The returned listener is removed in onDispose.
        val roomsListener = joinSection(
            db,
            loginId,
            context,
            isPremium,
            onLogout,
            expandedRoomId,
            { roomList }
        ) { joinedRooms ->

            roomList.value = joinedRooms
        }
        onDispose { roomsListener.remove() }
    }

    // Effect keys are compared with equals, so a new list with the same contents does not rerun
    // syncRoomCount.
    LaunchedEffect(roomList.value) {
        syncRoomCount(roomList, roomCount)
    }
    // listOfNotNull drops the null admin slot. The list holds four actions, or five only when
    // loginId is exactly "ADMIN" (case-sensitive). The premium slot always comes first.
    val homeActions = listOfNotNull(
        if (isPremium.value)
            Triple(
                "Premium Chat", Icons.Default.Lock,
                Brush.linearGradient(listOf(Color(0xFFB097C2), Color(0xFF0FE000)))
            )
        else
            Triple(
                "Go Premium", Icons.Default.Star,
                Brush.linearGradient(listOf(Color(0xFFFFC107), Color(0xFFFF9800)))
            ),
        Triple(
            "Private Chat", Icons.Default.Add,
            Brush.linearGradient(listOf(Color(0xFF43CEA2), Color(0xFF185A9D)))
        ),
        Triple(
            "Join Chat", Icons.Default.Group,
            Brush.linearGradient(listOf(Color(0xFF36D1DC), Color(0xFF5B86E5)))
        ),
        Triple(
            "Join Public Chat", Icons.Default.Public,
            Brush.linearGradient(listOf(Color(0xFFFF5F6D), Color(0xFFFFC371)))
        ),
        if (loginId=="ADMIN")Triple(
            "Admin Panel", Icons.Default.AdminPanelSettings,
            Brush.linearGradient(listOf(Color(0xFF607D8B), Color(0xFF455A64)))
        ) else null
    )

    // The gradient runs from (0,0) to (1000,1000) pixels and is clamped to the last colour beyond
    // that. The same brush is shared by the top bar and the content.
    val backgroundGradient = Brush.linearGradient(
        colors = listOf(Color(0xFF3E8BFF), Color(0xFF6C5DD3), Color(0xFF9575CD)),
        start = Offset(0f, 0f),
        end = Offset(1000f, 1000f)
    )

    // An empty expiry string is passed as null. A notification click opens its link and then adds
    // loginId to readBy with arrayUnion, which does not add a duplicate. The read mark is written
    // even when no app could open the link, and the snapshot listener then refreshes the bold
    // state.
    Scaffold(
        topBar = { HomeScreenTopBar(backgroundGradient, coroutineScope, navController,  loginId, selectedTabIndex, showCreateDialog) },
        containerColor = Color.Transparent,
        content = { paddingValues ->
            HomeScreenContent(paddingValues, backgroundGradient, loginId, context, navController, db,
                notificationsExpanded, hasUnread, isPremium.value, expiryDateFormatted.value.ifEmpty { null },
                banners.value, currentBannerIndex.value, clickLocked, homeActions, showRoomInputDialog, liveUsersInRoom,
                notificationMenuItems = {
                    notifications.forEach { notification ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    notification["text"] as String, color = Color.White,
                                    fontWeight = if (notification["unread"] == true) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            onClick = {
                                val link = notification["link"] as String
                                // A link no app can open is ignored, not a crash.
                                try {
                                    // Uri.parse does not validate the link, so a malformed value
                                    // only surfaces when startActivity finds no handler.
                                    if (link.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                                } catch (e: ActivityNotFoundException) {
                                }
                                db.collection("system_notifications").document(notification["id"] as String)
                                    .update("readBy", FieldValue.arrayUnion(loginId))
                            }
                        )
                    }
                },
                onCreateRoom = onCreateRoom, onLogout = onLogout,
                setShowNotifications = { notificationsExpanded = it },
                setClickLocked = { clickLocked.value = it },
                setCurrentBannerIndex = { update -> currentBannerIndex.value = update(currentBannerIndex.value) },
                setShowRoomInputDialog = { showRoomInputDialog.value = it },
                scope = coroutineScope
            )
        }
    )
    // Dismissing by tapping outside and the cancel button both end with the flag false.
    // DialogCancelButton returns a composable lambda, which is invoked right away.
    if (showRoomInputDialog.value) {
        AlertDialog(
            onDismissRequest = { showRoomInputDialog.value = false },
            confirmButton = {
                HomeScreenJoinDialog(navController, db, onJoinRoom,context,  roomToBeJoined, showRoomInputDialog, roomIdDescription, roomDescription, newRoomId, showCreateRoomDialog)
            },
            dismissButton = {

             DialogCancelButton(showRoomInputDialog)()

            },
            title = {
                Text("Join Room")
            },
            text = {
                InputRoomIdField(roomToBeJoined)
            }
        )
    }


    // This flag is independent of the join dialog's flag, so if both are true both dialogs are
    // composed, with this one declared last.
    if (showCreateRoomDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateRoomDialog.value = false },
            confirmButton = {

            HomeScreenCreateDialog(
                navController,
                context,
                newRoomId,
                roomIdDescription,
                roomDescription,
                showCreateRoomDialog
            )

            },

            dismissButton = {
            DialogCancelButton(showCreateRoomDialog)()



            },
            title = {
                Text("Create Room")
            },
            text = {
            HomeScreenCreateText(newRoomId)


            }
        )
    }
}
