/*
 * Runs a persistent chat room as a Compose screen, backed by Firestore documents under
 * permanent_rooms/{roomId} and by Firebase Storage for uploaded images and voice notes.
 * PermanentRoomScreen registers snapshot listeners in DisposableEffects for members, typing and
 * recording status, messages, the playing video and the theme. Their callbacks write into
 * remembered state, which the layout reads on each recomposition. User actions go the other way:
 * sends, uploads, status entries and leaving all write to the same subcollections, so every
 * client, this one included, sees a change only when it comes back through a listener.
 * getThemeBackground turns the room's theme name into the column's background brush, falling back
 * to animatedGradientBackground.
 */
package com.evnobex.chat

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlinx.coroutines.delay
import java.io.File

/**
 * roomId names the room document and also decides hosting: the signed-in user is host when the
 * login id equals it. userName is the display name written into messages and status entries. Every
 * exit path navigates to "home", popping the back stack down to and including the old home entry.
 */
@Composable
fun PermanentRoomScreen(
    roomId: String,
    userName: String,
    navController: NavController,
    onExit: () -> Unit
) {
    // Every read and write below goes through this instance, under the permanent_rooms/{roomId}
    // document.
    val firestore = FirebaseFirestore.getInstance()
    val context = LocalContext.current
    // When no login id is stored, "Guest" is used. It then keys this user's member, typing and
    // recording documents and takes part in the isHost check.
    val loginId = SharedPreferencesHelper.getLoginId(context) ?: "Guest"
    var messageText by remember { mutableStateOf("") }
    // The messages listener replaces this wholesale with every message document, ordered by
    // timestamp; nothing appends to it locally.
    var messages by remember { mutableStateOf(listOf<ChatMessage>()) }
    // Shows 1 until the users listener reports the real number of member documents.
    var userCount by remember { mutableStateOf(1) }
    var showEmojiBar by remember { mutableStateOf(false) }
    var roomLabel by remember { mutableStateOf("") } // State to store the display room label
    // Kept here so the typed passcode survives recomposition of the owner section it is passed to.
    val newPasscode = remember { mutableStateOf("") }
    // Taken from the users listener: true only while this user's own member document has isPremium
    // set to true. It gates the camera and microphone buttons.
    var isPremium by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Set from the now_playing/video document. Together with youtubeLink it decides isVideoActive.
    var currentVideoId by remember { mutableStateOf<String?>(null) }
    // These MutableState holders are passed as objects to observeRoom and PermanentRoomControls,
    // so writes made there show up here and the other way round.
    val isVideoPlaying = remember { mutableStateOf(false) }
    val videoStartSeconds = remember { mutableStateOf(0.0) }
    val videoProgress = remember { mutableStateOf(0f) }
    val showVideoInput = remember { mutableStateOf(false) }
    val videoUrlInput = remember { mutableStateOf("") }
    // The video listener calls loadVideo only while a player is held here; until then a snapshot
    // only updates the state values.
    val youTubePlayer = remember { mutableStateOf<YouTubePlayer?>(null) }
    // The owner's YouTube link on the room document, followed through observeRoom
    val youtubeLink = remember { mutableStateOf("") }
    // Cleared when the one-off room document read completes, whether it succeeds or fails. Until
    // then the screen renders only a spinner.
    var isLoading by remember { mutableStateOf(true) }
    // Latches the first kick, so the toast and the navigation run once even if the users listener
    // fires again.
    var wasKicked by remember { mutableStateOf(false) }
    // Turns true the first time this user's member document is seen. Before that, a missing entry
    // means "not joined yet", not "kicked".
    var hasJoined by remember { mutableStateOf(false) }
    // Remembered so one VoiceRecorder spans recompositions. stopRecording and getLastRecordedFile
    // must reach the instance that started the recording.
    val recorder = remember { VoiceRecorder(context) }
    var isRecording by remember { mutableStateOf(false) }
    // The host is whoever's login id equals the room id. For example, login "abc" in room "abc" is
    // host, and login "xyz" in that room is not.
    val isHost = roomId == loginId
    // Set by the back handler, which opens the leave confirmation dialog.
    var showExitConfirm by remember { mutableStateOf(false) }
    // Login ids of current members whose isPremium is true. Messages are badged by looking up
    // their sender here, so a sender who has left shows as a plain name.
    var premiumUsers by remember { mutableStateOf(setOf<String>()) }
    var showVoiceDialog by remember { mutableStateOf(false) }
    // The file from the last stopped recording. The send-voice dialog appears only while this is
    // non-null.
    var recordedFile by remember { mutableStateOf<File?>(null) }
    // Every leave path sets this before any delete. The lifecycle observer and the users listener
    // read it to tell a deliberate exit from a stop or a kick.
    var isLeaving by remember { mutableStateOf(false) }

    // Theme
    val availableThemes = listOf("default", "morning", "rain")
    // Follows now_playing/theme through the theme listener. Picking a theme only writes Firestore,
    // and the new value arrives here through that listener.
    var selectedTheme by remember { mutableStateOf("default") }
    var themeMenuExpanded by remember { mutableStateOf(false) }
    // Cleared by the typing effect while the message field holds non-blank text, so the camera and
    // mic buttons fade out as the user types.
    var showAttachButtons by remember { mutableStateOf(true) }

    // Lifecycle observer for the hosting activity
    DisposableEffect(Unit) {
        // The cast gives null when the context is not a LifecycleOwner; then no observer is
        // registered and onDispose has nothing to remove.
        val lifecycleOwner = context as? LifecycleOwner
        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // isLeaving is a state read made at event time, so the observer sees later values
                // even though the effect is keyed on Unit. On ON_STOP the typing entry is removed
                // so others don't keep seeing "is typing". The leave paths remove that entry
                // themselves.
                if (event == Lifecycle.Event.ON_STOP && !isLeaving) {
                    firestore.collection("permanent_rooms").document(roomId)
                        .collection("typing").document(loginId).delete()
                }
            }
        }
        // Added once, on first composition, and removed in onDispose, so a screen that has gone no
        // longer deletes anything on stop.
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
        }
    }

    // Now playing video observer, removed when the screen leaves
    DisposableEffect(roomId) {
        // An error or a missing now_playing/video document returns early, which leaves the
        // previous video state in place.
        val registration = firestore.collection("permanent_rooms").document(roomId)
            .collection("now_playing").document("video")
            .addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener
                // A document without a videoId field sets this back to null, which can turn
                // isVideoActive off.
                currentVideoId = snapshot.getString("videoId")
                // A missing isPlaying field counts as paused, and a missing position counts as 0.0
                // seconds.
                isVideoPlaying.value = snapshot.getBoolean("isPlaying") ?: false
                videoStartSeconds.value = snapshot.getDouble("position") ?: 0.0
                val videoId = currentVideoId
                if (videoId != null) {
                    // Each snapshot reloads the video at the stored position; loadVideo takes
                    // seconds as a Float, hence the conversion. For example, position 42.5 loads
                    // at 42.5f.
                    youTubePlayer.value?.loadVideo(videoId, videoStartSeconds.value.toFloat())
                }
            }
        // Removes the video listener when the screen leaves or roomId changes.
        onDispose { registration.remove() }
    }

    // True when either source names a video. For example, currentVideoId null with youtubeLink ""
    // gives false, and the tips are shown.
    val isVideoActive = currentVideoId != null || youtubeLink.value.isNotEmpty()

    // Written when a recording starts and sent as the timestamp of the recording status entry.
    var recordingStartTime by remember { mutableStateOf(0L) }

    // Upload progress dialogs
    var isUploadingVoice by remember { mutableStateOf(false) }
    var isUploadingAttachment by remember { mutableStateOf(false) }
    // A non-null value opens the full-screen image overlay. The back handler clears it before it
    // would offer to leave.
    var zoomedImageUrl by remember { mutableStateOf<String?>(null) }

    // Typing and Voice Recording Indicators
    var typingUsersList by remember { mutableStateOf<List<String>>(emptyList()) }

    // This user's own typing document, keyed by login id, so each member has at most one entry.
    // The reference is rebuilt on every recomposition but always points to the same path.
    val typingRef =
        firestore.collection("permanent_rooms").document(roomId).collection("typing")
            .document(loginId)

    // Names of the other members who are recording, filled by the recording listener and shown in
    // red under the typing line.
    var recordingUsersList by remember { mutableStateOf<List<String>>(emptyList()) }

    // This user's recording status document. The mic button sets it and deletes it, and so does
    // disposal while a recording is under way.
    val recordingRef =
        firestore.collection("permanent_rooms").document(roomId).collection("recording")
            .document(loginId)

    // Define the list of Tip texts
    val tipsList = listOf(
        "🔐 Default room passcode is 1234.",
        "⚠️ Changing the room passcode kicks all users.",
        "🎙 Premium users can send voice and image messages.",
        "✨ Premium users have golden name and a star badge.",
        "💬 Premium users' messages show in special chat bubbles."
    )

    // Index into tipsList, passed as a MutableState to PermanentRoomOwnerSection. The timer
    // advances it modulo the list size, so five tips cycle 0, 1, 2, 3, 4, 0.
    val tipIndex = remember { mutableStateOf(0) }
    // At most one voice plays at a time: every new play releases the previous player before
    // creating another.
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    // The URL of the voice that is playing or preparing. The button whose message has this URL
    // shows Stop, and all the others show Play.
    var currentlyPlayingUrl by remember { mutableStateOf<String?>(null) }

    // Leaving the screen stops a recording under way, with the status others see, and the voice playing
    DisposableEffect(Unit) {
        onDispose {
            // Only a recording still under way is stopped. A finished file waiting in the send
            // dialog is left alone.
            if (isRecording) {
                recorder.stopRecording()
                recordingRef.delete()
            }
            // Releases any voice that is still playing, so audio does not continue after the
            // screen is gone.
            mediaPlayer?.release()
        }
    }

    // Attachment Picker: uploads the picked file and posts it as a message
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Maps the picked content's MIME type to a file extension. Any other type, or a null
            // type, gives "". For example, "image/png" gives ".png" and "image/webp" gives no
            // extension.
            val extension = when (context.contentResolver.getType(uri)) {
                "image/jpeg" -> ".jpg"
                "image/gif" -> ".gif"
                "image/png" -> ".png"
                else -> ""
            }
            // The name comes from the current milliseconds, for example attachment_<millis>.jpg,
            // so names are unique only to the millisecond. The same name is stored in the message
            // as attachmentName.
            val fileName = "attachment_${System.currentTimeMillis()}$extension"
            val storageRef = FirebaseStorage.getInstance().reference
            val fileRef = storageRef.child("attachments/$fileName")
            // Set before the upload so the blocking dialog covers the whole chain. Every branch
            // below, success or failure, clears it.
            isUploadingAttachment = true
            // The steps run in order: upload the file, fetch its download URL, then post a message
            // carrying that URL. A failure at any step ends the chain with a toast naming that
            // step.
            fileRef.putFile(uri)
                .addOnSuccessListener {
                    fileRef.downloadUrl
                        .addOnSuccessListener { downloadUrl: Uri ->
                            val message = mapOf(
                                "text" to "[Attachment]",
                                "attachmentUrl" to downloadUrl.toString(),
                                "attachmentName" to fileName,
                                "sender" to userName,
                                "loginId" to loginId,
                                "timestamp" to System.currentTimeMillis(),
                                "system" to false
                            )
                            // The new message reaches the list only through the messages listener,
                            // not by a local insert.
                            firestore.collection("permanent_rooms").document(roomId)
                                .collection("messages")
                                .add(message)
                                .addOnSuccessListener {
                                    isUploadingAttachment = false
                                }
                                .addOnFailureListener {
                                    isUploadingAttachment = false
                                    Toast.makeText(context, "Failed to send message", Toast.LENGTH_SHORT).show()
                                }
                        }
                        .addOnFailureListener {
                            isUploadingAttachment = false
                            Toast.makeText(context, "Failed to get download URL", Toast.LENGTH_SHORT).show()
                        }
                }
                .addOnFailureListener {
                    isUploadingAttachment = false
                    Toast.makeText(context, "Failed to upload file", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Back Handling
    BackHandler(enabled = true) {
        // Back first closes a zoomed image. Only when no image is zoomed does it ask whether to
        // leave.
        if (zoomedImageUrl != null) zoomedImageUrl = null
        else showExitConfirm = true
    }

    if (showExitConfirm) {
        // Leave removes this user's typing and member entries only after the system leave message
        // is posted. If posting fails, none of the later steps run and the screen stays open.
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showExitConfirm = false
                    // As the Leave buttons do: the removal of the entry below is no kick
                    isLeaving = true
                    val roomRef = firestore.collection("permanent_rooms").document(roomId)
                    if (isHost) {
                        // A host who leaves resets the shared theme document to "default", which
                        // every member's theme listener then picks up.
                        roomRef.collection("now_playing").document("theme")
                            .set(mapOf("theme" to "default", "isPlaying" to false, "startTime" to System.currentTimeMillis()))
                    }
                    roomRef.collection("messages")
                        .add(
                            mapOf(
                                "text" to "$userName left the room",
                                "sender" to "system",
                                "timestamp" to System.currentTimeMillis(),
                                "system" to true
                            )
                        )
                        .addOnSuccessListener {
                            // The typing delete and the member delete are fired without waiting,
                            // and navigation happens right after them.
                            roomRef.collection("typing").document(loginId).delete()
                            roomRef.collection("users").document(loginId).delete()
                            navController.navigate("home") {
                                // Popping "home" inclusively before navigating to "home" leaves a
                                // single home entry, so pressing back there does not return to
                                // this room.
                                popUpTo("home") { inclusive = true }
                            }
                        }
                }) {
                    Text("Leave")
                }
            },
            dismissButton = {
                TextButton(onClick = { showExitConfirm = false }) {
                    Text("Stay")
                }
            },
            title = { Text("Leave Room") },
            text = { Text("Are you sure you want to leave this room?") }
        )
    }

    // Room Observer
    DisposableEffect(roomId) {
        // The room document reference shared by the one-off read and the listeners below.
        val roomDocRef = firestore.collection("permanent_rooms").document(roomId)
        // The listeners below, removed when the screen leaves: a left screen's users listener
        // would still take a later removal for a kick.
        val registrations = mutableListOf<ListenerRegistration>()
        // Enters the room: writes this user's member entry, which the users listener below reads,
        // and follows the room's video for PermanentRoomControls.
        registrations += observeRoom(firestore, roomId, loginId, youtubeLink, youTubePlayer, isVideoPlaying, videoStartSeconds, userName, context)

        // A one-off read for the header. For example, roomName "Lounge" and roomNo 7 give
        // "Lounge(Perm) 7", and missing fields give "(Perm) 0".
        roomDocRef.get()
            .addOnSuccessListener { snapshot ->
                val roomName = snapshot.getString("roomName") ?: ""
                // roomNo is read as a Long; a missing field gives 0.
                val roomNo = snapshot.getLong("roomNo") ?: 0L
                roomLabel = "$roomName(Perm) $roomNo"
            }
            .addOnCompleteListener {
                // Runs on success and on failure alike, so a failed read still ends the loading
                // state, with the label left empty.
                isLoading = false
            }

        // This listener feeds the member count, the premium set, this user's premium flag and kick
        // detection.
        registrations += roomDocRef.collection("users").addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) return@addSnapshotListener
            // Counts every member document, this user included.
            userCount = snapshot.size()
            premiumUsers = snapshot.documents
                .filter { it.getBoolean("isPremium") == true }
                .map { it.id }
                .toSet()
            // Membership test against the freshly built set, so losing isPremium on the server
            // hides the attach buttons right away.
            isPremium = loginId in premiumUsers

            // A kick is inferred when this user's entry disappears after having been seen. The
            // check skips a deliberate leave, the host, and a kick already handled.
            val userStillExists = snapshot.documents.any { it.id == loginId }
            if (userStillExists) {
                // Marking the join here makes an entry that has not been written yet, on the first
                // snapshots, count as "not joined", not as "kicked".
                hasJoined = true
            } else if (hasJoined && !isLeaving && !isHost && !wasKicked) {
                wasKicked = true
                Toast.makeText(context, "You have been kicked from the room.", Toast.LENGTH_LONG)
                    .show()
                navController.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            }
        }

        // Errors are ignored, and a null snapshot clears the list. Entries without a name field
        // are dropped by mapNotNull.
        registrations += roomDocRef.collection("typing").addSnapshotListener { snapshot, _ ->
            typingUsersList = snapshot?.documents
                ?.filter { it.id != loginId }
                ?.mapNotNull { it.getString("name") }
                ?: emptyList()
        }

        // Works like the typing listener, but over the recording subcollection.
        registrations += roomDocRef.collection("recording").addSnapshotListener { snapshot, _ ->
            recordingUsersList = snapshot?.documents
                ?.filter { it.id != loginId }
                ?.mapNotNull { it.getString("name") }
                ?: emptyList()
        }

        // Ordered by the client-written millisecond timestamp. Documents that toObject cannot map
        // to a ChatMessage are dropped.
        registrations += roomDocRef.collection("messages").orderBy("timestamp")
            .addSnapshotListener { snapshot, _ ->
                messages = snapshot?.documents?.mapNotNull { doc ->
                    doc.toObject(ChatMessage::class.java)
                } ?: emptyList()
            }
        // Removes all five registrations together when the screen leaves or roomId changes.
        onDispose { registrations.forEach { it.remove() } }
    }

    // Tip Rotation Timer
    LaunchedEffect(Unit) {
        // Loops for as long as the screen is composed. Leaving cancels the effect's coroutine at
        // its delay.
        while (true) {
            // Five seconds between tips.
            delay(5000)
            tipIndex.value = (tipIndex.value + 1) % tipsList.size
        }
    }

    // Scroll to the newest message
    LaunchedEffect(messages.size) {
        // Keyed on the list size, so it runs whenever the count changes, deletions included. An
        // emptied list, such as after Clear, skips the scroll.
        if (messages.isNotEmpty()) {
            // Scrolls to the last index, where the newest message is, since the list is ordered by
            // timestamp.
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Loading
    if (isLoading) {
        // While loading, only this spinner is rendered. The code after the return, including the
        // theme listener and chatBubbleStyle, is first composed after loading ends.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // Premium senders get the dark bubble only while this equals "default"; any other value gives
    // them the normal surface variant.
    var chatBubbleStyle by remember { mutableStateOf("default") }

    // Theme Observer, removed when the screen leaves
    DisposableEffect(roomId) {
        // A document that exists but has no theme field resets the theme to "default". A missing
        // document keeps the current one.
        val registration = FirebaseFirestore.getInstance().collection("permanent_rooms")
            .document(roomId)
            .collection("now_playing")
            .document("theme")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) {
                    selectedTheme = snapshot.getString("theme") ?: "default"
                }
            }
        // Removes the theme listener when the screen leaves.
        onDispose { registration.remove() }
    }

    // The whole screen sits on the brush of the selected theme, and the header, chat list and
    // input are stacked from the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(getThemeBackground(selectedTheme))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
            shadowElevation = 1.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the label take the free width, which pushes the member count and
                // the host buttons to the right edge.
                Text(
                    text = roomLabel,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "👥 $userCount",
                    style = MaterialTheme.typography.labelSmall
                )
                // Only the host sees the Theme menu and the Video button.
                if (isHost) {
                    Box {
                        TextButton(onClick = { themeMenuExpanded = true }) {
                            Text("Theme")
                        }
                        DropdownMenu(
                            expanded = themeMenuExpanded,
                            onDismissRequest = { themeMenuExpanded = false }
                        ) {
                            // Picking a theme writes now_playing/theme for everyone, with
                            // isPlaying false and the current time as startTime. The local
                            // background changes only when the theme listener reports the write.
                            availableThemes.forEach { theme: String ->
                                DropdownMenuItem(
                                    text = { Text(theme) },
                                    onClick = {
                                        themeMenuExpanded = false
                                        firestore.collection("permanent_rooms")
                                            .document(roomId)
                                            .collection("now_playing")
                                            .document("theme")
                                            .set(mapOf("theme" to theme, "isPlaying" to false, "startTime" to System.currentTimeMillis()))
                                            .addOnSuccessListener {
                                                Toast.makeText(context, "Theme set: $theme", Toast.LENGTH_SHORT).show()
                                            }
                                    }
                                )
                            }
                        }
                    }
                    // Opens the Video Mode dialog below.
                    TextButton(onClick = { showVideoInput.value = true }) {
                        Text("🎬 Video")
                    }
                }
            }
        }

        if (showVideoInput.value) {
            // The link field edits videoUrlInput, and VideoModeButton is given the
            // "permanent_rooms" collection name for its write.
            AlertDialog(
                onDismissRequest = { showVideoInput.value = false },
                title = { Text("Video Mode") },
                text = { YoutubeLinkField(videoUrlInput) },
                confirmButton = { VideoModeButton(firestore, context, roomId, videoUrlInput, showVideoInput, "permanent_rooms") },
                dismissButton = { CloseVideoDialogButton(showVideoInput) }
            )
        }

        // Inside the column: outside it, the column's background covered the sound controls.
        ThemeManager(roomId, context, isHost)

        // Zoomed image overlay
        if (zoomedImageUrl != null) {
            // Remembered inside the if, so every newly opened image starts at scale 1 with no
            // offset.
            var scale by remember { mutableStateOf(1f) }
            var offsetX by remember { mutableStateOf(0f) }
            var offsetY by remember { mutableStateOf(0f) }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .pointerInput(Unit) {
                        // Each gesture multiplies the scale by the pinch factor and adds the drag
                        // to the offsets. For example, two pinches of 1.5 give scale 2.25. No
                        // bounds are applied.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale *= zoom
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                    .clickable { zoomedImageUrl = null }
            ) {
                // The scale and offsets are applied in graphicsLayer, so zooming and panning
                // change only how the image is drawn, not the layout.
                AsyncImage(
                    model = zoomedImageUrl,
                    contentDescription = "Zoomed Image",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = offsetX,
                            translationY = offsetY
                        )
                        .clip(RoundedCornerShape(12.dp))
                )
            }
        }

        // Tips, hidden while a video is active
        AnimatedVisibility(visible = !isVideoActive, enter = fadeIn(), exit = fadeOut()) {
            // The tips and the owner's passcode change, which also removes the other members.
            PermanentRoomOwnerSection(isHost, tipIndex, tipsList, firestore, roomId, context, loginId, newPasscode)
        }

        // The playback controls appear only while observeRoom has a non-empty YouTube link from
        // the room document.
        if (youtubeLink.value.isNotEmpty()) {
            PermanentRoomControls(isHost, firestore, roomId, youTubePlayer, youtubeLink, videoStartSeconds, videoProgress, isVideoPlaying)
        }

        // Weight 1f gives the chat list the remaining height, which keeps the status lines and the
        // input row at the bottom.
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            itemsIndexed(messages) { _, message ->
                val isMine = message.loginId == loginId
                val isPremiumSender = message.loginId in premiumUsers

                // System messages, such as "left the room", are centered in gray and have no
                // sender line.
                if (message.system) {
                    Text(
                        text = message.text,
                        color = Color.Gray,
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
                    ) {
                        // Premium senders get a star and the colored name; everyone else gets a
                        // light gray name.
                        Text(
                            text = if (isPremiumSender) "⭐ ${message.sender}" else message.sender,
                            color = if (isPremiumSender) Color(0xFFFFD700) else Color.LightGray,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (isPremiumSender && chatBubbleStyle == "default") Color(0xFF3E2C00)
                            else MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            val attachmentUrl = message.attachmentUrl
                            val audioUrl = message.audioUrl
                            // The first match wins: an attachment is shown before audio, and a
                            // message with neither shows its text.
                            when {
                                !attachmentUrl.isNullOrEmpty() -> AsyncImage(
                                    model = attachmentUrl,
                                    contentDescription = message.attachmentName,
                                    modifier = Modifier
                                        .size(160.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { zoomedImageUrl = attachmentUrl }
                                )

                                // Tapping the playing voice stops and releases it. Tapping any
                                // other voice releases the current player and streams the new one.
                                !audioUrl.isNullOrEmpty() -> TextButton(onClick = {
                                    if (currentlyPlayingUrl == audioUrl) {
                                        mediaPlayer?.release()
                                        mediaPlayer = null
                                        currentlyPlayingUrl = null
                                    } else {
                                        mediaPlayer?.release()
                                        // A new MediaPlayer per play. prepareAsync loads the URL
                                        // in the background, and the prepared listener starts
                                        // playback.
                                        mediaPlayer = MediaPlayer().apply {
                                            setDataSource(audioUrl)
                                            setOnPreparedListener { it.start() }
                                            // Clears the state when playback finishes, so the
                                            // button goes back to Play.
                                            setOnCompletionListener {
                                                it.release()
                                                mediaPlayer = null
                                                currentlyPlayingUrl = null
                                            }
                                            // A voice that fails is released, so its button offers Play again
                                            setOnErrorListener { mp, _, _ ->
                                                mp.release()
                                                mediaPlayer = null
                                                currentlyPlayingUrl = null
                                                Toast.makeText(context, "Failed to play voice message", Toast.LENGTH_SHORT).show()
                                                // Returning true marks the error as handled, so
                                                // MediaPlayer does not also call the completion
                                                // listener.
                                                true
                                            }
                                            prepareAsync()
                                        }
                                        // Set at once, before preparation ends, so the button
                                        // shows Stop while the audio is still loading.
                                        currentlyPlayingUrl = audioUrl
                                    }
                                }) {
                                    Text(if (currentlyPlayingUrl == audioUrl) "⏹ Stop" else "▶ Play voice")
                                }

                                else -> Text(
                                    text = message.text,
                                    modifier = Modifier.padding(10.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        if (typingUsersList.isNotEmpty()) {
            // One name gives "A is typing..."; two names give "A, B are typing...".
            val typingPreviewText = if (typingUsersList.size == 1) "${typingUsersList[0]} is typing..."
            else typingUsersList.joinToString(", ") + " are typing..."

            Text(
                text = typingPreviewText,
                color = MaterialTheme.colorScheme.primary, // Use theme color
                style = MaterialTheme.typography.labelSmall, // Subtle style
                modifier = Modifier.padding(bottom = 6.dp) // Spacing before recording text
            )
        }

        // Recording Status Preview
        if (recordingUsersList.isNotEmpty()) {
            // Same pattern as the typing line. For example, ["A", "B"] gives "A, B are recording
            // voice messages...".
            val recordingPreviewText = if (recordingUsersList.size == 1) "${recordingUsersList[0]} is recording a voice message..."
            else recordingUsersList.joinToString(", ") + " are recording voice messages..."

            Text(
                text = recordingPreviewText,
                color = Color.Red, // Use a distinct color for recording
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggles the emoji row shown under the input.
            IconButton(onClick = { showEmojiBar = !showEmojiBar }) {
                Text("😀")
            }

            // Attachment and voice buttons for premium users
            if (isPremium) {
                // The camera and mic fade out while the field has text, through showAttachButtons.
                AnimatedVisibility(visible = showAttachButtons, enter = fadeIn(), exit = fadeOut()) {
                    Row {
                        // Only images are offered. The picker's result goes to
                        // imagePickerLauncher's upload chain.
                        IconButton(onClick = { imagePickerLauncher.launch("image/*") }) {
                            Text("📷")
                        }
                        IconButton(onClick = {
                            if (isRecording) {
                                // Stopping takes the finished file, clears the recording status
                                // that others see, and opens the send-or-discard dialog.
                                recorder.stopRecording()
                                isRecording = false
                                recordedFile = recorder.getLastRecordedFile()
                                recordingRef.delete() // clear status
                                showVoiceDialog = true
                            } else {
                                // Recording goes to the app's cache directory, and the status
                                // entry carries the name and start time.
                                recorder.startRecording(context.cacheDir)
                                recordingStartTime = System.currentTimeMillis()
                                isRecording = true
                                recordingRef.set(mapOf("name" to userName, "timestamp" to recordingStartTime))
                            }
                        }) {
                            Text(if (isRecording) "⏹" else "🎙")
                        }
                    }
                }
            }

            // Typing status, cleared after 3 seconds
            LaunchedEffect(messageText) {
                // The effect restarts on every change of messageText and cancels the previous run
                // during its delay. So the typing entry is deleted 3 s after the last keystroke:
                // typing at 0 s and 1 s deletes it at 4 s. Blank text deletes it at once, as it
                // does on first composition.
                showAttachButtons = messageText.isBlank()
                if (messageText.isNotBlank()) {
                    typingRef.set(
                        mapOf(
                            "name" to userName,
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                    delay(3000)
                }
                typingRef.delete()
            }

            OutlinedTextField(
                value = messageText,
                onValueChange = {
                    if (it.length <= 250) {
                        messageText = it
                    }
                },
                modifier = Modifier.weight(1f),
                label = { Text("Message") }
            )

            Spacer(Modifier.width(8.dp))

            // Blank text is not sent. The field is cleared at once, without waiting for the write,
            // and a failed write only logs and shows a toast.
            Button(onClick = {
                if (messageText.isNotBlank()) {
                    val msgMap = mapOf(
                        "text" to messageText,
                        "sender" to userName,
                        "loginId" to loginId,
                        "timestamp" to System.currentTimeMillis(),
                        "system" to false
                    )

                    firestore
                        .collection("permanent_rooms")
                        .document(roomId)
                        .collection("messages")
                        .add(msgMap)
                        .addOnSuccessListener {
                            Log.d("PermanentRoom", "Message sent.")
                        }
                        .addOnFailureListener { e ->
                            Log.e("PermanentRoom", "Failed to send message: ${e.message}")
                            Toast.makeText(context, "Failed to send message", Toast.LENGTH_SHORT).show()
                        }

                    messageText = ""
                }
            }) {
                Text("Send")
            }
        }

        // Needs both the flag and a recorded file. Discard deletes the local file and clears both.
        if (showVoiceDialog && recordedFile != null) {
            AlertDialog(
                onDismissRequest = { showVoiceDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        recordedFile?.let { file ->
                            showVoiceDialog = false
                            isUploadingVoice = true
                            // Voice notes are stored as .3gp under voice_messages, named by the
                            // current milliseconds.
                            val fileRef = FirebaseStorage.getInstance().reference
                                .child("voice_messages/voice_${System.currentTimeMillis()}.3gp")
                            // Same chain as attachments: upload, get the download URL, then post a
                            // message carrying it as audioUrl.
                            fileRef.putFile(Uri.fromFile(file))
                                .addOnSuccessListener {
                                    fileRef.downloadUrl
                                        .addOnSuccessListener { downloadUrl: Uri ->
                                            firestore.collection("permanent_rooms").document(roomId)
                                                .collection("messages")
                                                .add(
                                                    mapOf(
                                                        "text" to "[Voice Message]",
                                                        "audioUrl" to downloadUrl.toString(),
                                                        "sender" to userName,
                                                        "loginId" to loginId,
                                                        "timestamp" to System.currentTimeMillis(),
                                                        "system" to false
                                                    )
                                                )
                                                .addOnCompleteListener {
                                                    // Runs on success and failure alike, so the
                                                    // uploading dialog always closes once the post
                                                    // settles.
                                                    isUploadingVoice = false
                                                }
                                                .addOnFailureListener {
                                                    // Not posted: the uploaded file would be orphaned
                                                    fileRef.delete()
                                                    // The storage delete is fired without waiting, and
                                                    // the local recorded file is kept.
                                                    Toast.makeText(context, "Failed to send voice message", Toast.LENGTH_SHORT).show()
                                                }
                                        }
                                        .addOnFailureListener {
                                            isUploadingVoice = false
                                            Toast.makeText(context, "Failed to get download URL", Toast.LENGTH_SHORT).show()
                                        }
                                }
                                .addOnFailureListener {
                                    isUploadingVoice = false
                                    Toast.makeText(context, "Failed to upload voice message", Toast.LENGTH_SHORT).show()
                                }
                        }
                    }) {
                        Text("Send")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        recordedFile?.delete()
                        recordedFile = null
                        showVoiceDialog = false
                    }) {
                        Text("Discard")
                    }
                },
                title = { Text("Send voice message?") },
                text = { Text("Do you want to send the recorded voice message?") }
            )
        }

        // With an empty dismiss handler and no buttons, the user cannot close this dialog; it goes
        // away only when the upload chain clears the flag.
        if (isUploadingVoice) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text("Uploading") },
                text = { Text("Uploading voice message...") }
            )
        }

        if (isUploadingAttachment) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text("Uploading") },
                text = { Text("Uploading attachment...") }
            )
        }

        if (showEmojiBar) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each tap appends the emoji at the end of the text, not at the cursor.
                listOf(
                    "😀", "😁", "😂", "🤣", "😅",
                    "😍", "🥳", "😎", "😢", "🤖"
                ).forEach { emoji: String ->
                    TextButton(onClick = { messageText += emoji }) { Text(emoji) }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // The host gets Clear and Leave side by side; every other member gets a single full-width
        // Leave.
        if (isHost) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clear Messages + Delete Voice Notes and Attachments
                Button(
                    onClick = {
                        firestore.collection("permanent_rooms").document(roomId)
                            .collection("messages")
                            .get()
                            .addOnSuccessListener { snapshot ->
                                val batch = firestore.batch()
                                // Each file reference is resolved from its stored download URL
                                // while the batch is built, but the file is deleted only after the
                                // commit.
                                val storage = FirebaseStorage.getInstance()
                                // The files go only once their messages are deleted: a failed
                                // commit (e.g. over 500 messages) keeps both.
                                val deleteFiles = mutableListOf<() -> Unit>()

                                // Every message document goes into one batch delete. For each
                                // message that has a voice or an attachment, a file deletion is
                                // queued.
                                snapshot.documents.forEach { doc ->
                                    // Delete voice note
                                    val audioPath = doc.getString("audioUrl")
                                    if (!audioPath.isNullOrEmpty()) {
                                        // getReferenceFromUrl maps a Firebase Storage download URL
                                        // back to its storage object.
                                        val audioRef = storage.getReferenceFromUrl(audioPath)
                                        deleteFiles += {
                                            audioRef.delete()
                                                .addOnSuccessListener { Log.d("Cleanup", "Voice file deleted from storage.") }
                                                .addOnFailureListener { Log.e("Cleanup", "Failed to delete voice file: ${it.message}") }
                                        }
                                    }

                                    // Delete attachment
                                    val attachPath = doc.getString("attachmentUrl")
                                    if (!attachPath.isNullOrEmpty()) {
                                        val attachRef = storage.getReferenceFromUrl(attachPath)
                                        deleteFiles += {
                                            attachRef.delete()
                                                .addOnSuccessListener { Log.d("Cleanup", "Attachment deleted from storage.") }
                                                .addOnFailureListener { Log.e("Cleanup", "Failed to delete attachment: ${it.message}") }
                                        }
                                    }

                                    // The batch deletes every message document, system messages
                                    // included.
                                    batch.delete(doc.reference)
                                }

                                // The batch commits all the deletes together or none of them. A
                                // failure only shows a toast and logs, and the queued file
                                // deletions are dropped.
                                batch.commit()
                                    .addOnSuccessListener {
                                        // The queued file deletions run without waiting. Each one
                                        // only logs its own success or failure.
                                        deleteFiles.forEach { it() }
                                        Toast.makeText(context, "Messages and Data cleared.", Toast.LENGTH_SHORT).show()
                                    }
                                    .addOnFailureListener {
                                        Toast.makeText(context, "Failed to clear messages.", Toast.LENGTH_SHORT).show()
                                        Log.e("Cleanup", "Error deleting messages: ${it.message}")
                                    }
                            }
                            .addOnFailureListener {
                                Toast.makeText(context, "Failed to clear messages.", Toast.LENGTH_SHORT).show()
                                Log.e("Cleanup", "Error fetching messages: ${it.message}")
                            }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondary
                    )
                ) {
                    Text("Clear")
                }

                // Leave Room Button (resets the theme and removes the user)
                Button(
                    onClick = {
                        isLeaving = true
                        firestore.collection("permanent_rooms").document(roomId)
                            .collection("now_playing")
                            .document("theme")
                            .set(mapOf("theme" to "default", "isPlaying" to false, "startTime" to System.currentTimeMillis()))

                        val userRef = firestore.collection("permanent_rooms").document(roomId)
                            .collection("users").document(loginId)

                        // Post the leave message, then remove typing status and user entry
                        firestore.collection("permanent_rooms").document(roomId)
                            .collection("messages")
                            .add(
                                mapOf(
                                    "text" to "$userName left the room",
                                    "sender" to "system",
                                    "timestamp" to System.currentTimeMillis(),
                                    "system" to true
                                )
                            )
                            .addOnSuccessListener {
                                firestore.collection("permanent_rooms").document(roomId)
                                    .collection("typing").document(loginId).delete()
                                // Navigation waits for the member entry delete to succeed. If that
                                // delete fails, the screen stays open with isLeaving set, so no
                                // kick is reported.
                                userRef.delete()
                                    .addOnSuccessListener {
                                        navController.navigate("home") {
                                            popUpTo("home") { inclusive = true }
                                        }
                                    }
                            }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("Leave")
                }
            }
        } else {
            // Same leave sequence as the host's, without the theme reset.
            Button(
                onClick = {
                    isLeaving = true
                    val userRef = firestore.collection("permanent_rooms").document(roomId)
                        .collection("users").document(loginId)

                    firestore.collection("permanent_rooms").document(roomId)
                        .collection("messages")
                        .add(
                            mapOf(
                                "text" to "$userName left the room",
                                "sender" to "system",
                                "isPlaying" to false,
                                "timestamp" to System.currentTimeMillis(),
                                "system" to true
                            )
                        )
                        .addOnSuccessListener {
                            firestore.collection("permanent_rooms").document(roomId)
                                .collection("typing").document(loginId).delete()
                            // Navigation happens only after the member entry is gone, so the users
                            // listener sees the removal while isLeaving is already true.
                            userRef.delete()
                                .addOnSuccessListener {
                                    navController.navigate("home") {
                                        popUpTo("home") { inclusive = true }
                                    }
                                }
                        }
                },
                modifier = Modifier
                    .fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("Leave")
            }

        }
    }
}

/**
 * Returns a diagonal four-color gradient whose end points slide over 5 s. At progress 0 it runs
 * from (0,0) to (1000,1000), at 0.5 from (400,400) to (600,600), and at 1 from (800,800) to
 * (200,200), which reverses its direction. It then stays there.
 */
@Composable
fun animatedGradientBackground(): Brush {
    // Starts at 0 and moves to 1 once shown: a target fixed at 1 started there and never moved
    var shown by remember { mutableStateOf(false) }
    // Flipping the target after the first composition is what makes the animation run from 0 to 1,
    // once.
    LaunchedEffect(Unit) { shown = true }
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(5000, easing = FastOutSlowInEasing)
    )

    // TileMode.Clamp repeats the edge colors beyond the end points, so the area outside the
    // gradient line keeps a solid color.
    return Brush.linearGradient(
        colors = listOf(
            Color(0xFF1A1A2E),
            Color(0xFF16213E),
            Color(0xFF0F3460),
            Color(0xFF53354A)
        ),
        start = androidx.compose.ui.geometry.Offset(
            x = 0f + 800f * progress,
            y = 0f + 800f * progress
        ),
        end = androidx.compose.ui.geometry.Offset(
            x = 1000f - 800f * progress,
            y = 1000f - 800f * progress
        ),
        tileMode = TileMode.Clamp
    )
}

/**
 * "morning" and "rain" get fixed vertical gradients. Any other name, "default" included, gets the
 * animated one. Since the animation's state lives in that branch, moving back to it from another
 * theme starts the animation again from progress 0.
 */
@Composable
fun getThemeBackground(theme: String): Brush {
    return when (theme) {
        "morning" -> Brush.verticalGradient(
            listOf(Color(0xFF4E342E), Color(0xFF6D4C41), Color(0xFF455A64), Color(0xFF1B2735))
        )
        "rain" -> Brush.verticalGradient(
            listOf(Color(0xFF37474F), Color(0xFF455A64), Color(0xFF263238), Color(0xFF121212))
        )
        else -> animatedGradientBackground()
    }
}
