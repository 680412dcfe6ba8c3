/*
 * Shows one chat room. At the top is a header with the room code, online count and video button.
 * Below it sits either the tips, stats and announcement panel or a shared YouTube player, then the
 * message list, a typing line and the composer with attachment, mic and send controls. Almost all
 * state sits in remembered MutableState holders made at the top, which are handed to helper
 * composables and listener setup so both sides read and write the same objects. Firestore
 * listeners start in a DisposableEffect keyed on roomId and are removed on disposal, while
 * LaunchedEffects react to message count, typed text and the shared video time and play state.
 * Text and image messages go to rooms/{roomId}/messages as maps holding sender, loginId, a
 * millisecond timestamp and system set to false.
 */
package com.evnobex.chat

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

// The private room rooms/{roomId}, laid out from the room parts; they all take the state below.
@Composable
fun RoomScreen(roomId: String, userName: String, isCreator: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so a missing login id gives one id for the whole visit, not a new one at each recomposition
    val loginId = remember { SharedPreferencesHelper.getLoginId(context) ?: UUID.randomUUID().toString() }
    // getInstance hands back the shared default Firestore client, so reaching it on every
    // recomposition opens nothing new.
    val db = FirebaseFirestore.getInstance()
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composable, so a snackbar still showing is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val listState = rememberLazyListState()

    // In this screen it is only ever replaced as a whole, through onSetMessages. The scroll effect
    // is keyed on its size, so a new list of the same length does not scroll, while a change from
    // 10 to 11 does.
    val messages = remember { mutableStateOf(listOf<ChatMessage>()) }
    val messageText = remember { mutableStateOf("") }
    // True by default. It is passed with messageText to TypingIndicatorUpdate and decides whether
    // the attachment and mic buttons are shown.
    val showIcons = remember { mutableStateOf(true) }
    val typingUsernames = remember { mutableStateOf(listOf<String>()) }
    // Login ids, compared with each message's loginId to colour premium senders and handed to the
    // attachment, mic and message body parts.
    val premiumUsers = remember { mutableStateOf(setOf<String>()) }
    val liveUsers = remember { mutableStateOf(0) }
    val totalVisitors = remember { mutableStateOf(0) }
    val todayMessages = remember { mutableStateOf(0) }
    val premiumCount = remember { mutableStateOf(0) }
    // Written by rotatePublicRoomTips and read by the tips panel as an index into tips.
    val tipIndex = remember { mutableStateOf(0) }
    val announcement = remember { mutableStateOf("") }
    val isLoadingAnnouncement = remember { mutableStateOf(true) }
    val showAnnouncement = remember { mutableStateOf(true) }
    val newAnnouncementText = remember { mutableStateOf("") }
    val showAnnouncementEditDialog = remember { mutableStateOf(false) }
    // null means no video. A non-null link hides the panel and shows the player column, since the
    // two conditions below are exact opposites.
    val currentYoutubeLink = remember { mutableStateOf<String?>(null) }
    val isVideoPlaying = remember { mutableStateOf(false) }
    // Handed to the room listener setup. Each new value relaunches the seek sync effect, and a
    // repeat of the same value does not.
    val videoCurrentTime = remember { mutableStateOf(0.0) }
    // Holds the local player once one is set. The sync effects get this holder rather than a
    // player, so they use whatever it holds when they run, including null.
    val localYouTubePlayer = remember { mutableStateOf<YouTubePlayer?>(null) }
    val playerCurrentTime = remember { mutableStateOf(0f) }
    val youtubeLinkInput = remember { mutableStateOf("") }
    val showVideoDialog = remember { mutableStateOf(false) }
    // One recorder per screen instance, kept across recomposition; its own DisposableEffect stops
    // it when the screen leaves.
    val voiceRecorder = remember { VoiceRecorder(context) }
    val isRecording = remember { mutableStateOf(false) }
    val holdStartTime = remember { mutableStateOf(0L) }
    val pendingVoiceFile = remember { mutableStateOf<File?>(null) }
    val showVoiceDialog = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // A non-null value opens the preview dialog at the bottom of this function, and both ways of
    // closing it set it back to null.
    val previewImageUrl = remember { mutableStateOf<String?>(null) }

    // Rebuilt on each recomposition with the same four entries, so valid values of tipIndex run
    // from 0 to 3.
    val tips = listOf(
        "\uD83D\uDD11 Share the room code to invite friends.",
        "\uD83C\uDFA4 Premium users can hold the mic to send voice messages.",
        "\uD83D\uDCF7 Premium users can share images.",
        "\uD83C\uDFAC Start video mode to watch YouTube together."
    )
    // Offsets in these lambdas are pixels. The panel enters from 40 pixels above, fading up from
    // alpha 0.3, and leaves upward the same distance with a full fade.
    val slideIn = slideInVertically(initialOffsetY = { -40 }) + fadeIn(initialAlpha = 0.3f)
    val slideOut = slideOutVertically(targetOffsetY = { -40 }) + fadeOut()
    // Keyed by loginId, so each visitor has exactly one typing document in this room.
    val typingRef = db.collection("rooms").document(roomId).collection("typing").document(loginId)

    // Uploads the picked image and posts it as an image message
    val attachmentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The same name becomes the storage path under attachments/ and the message's
            // attachmentName.
            val fileName = "attachment_${System.currentTimeMillis()}"
            val storageRef = FirebaseStorage.getInstance().reference.child("attachments/$fileName")
            // Set before the upload so the progress bar appears. Every outcome below, whether
            // success or either failure, clears it.
            isUploading.value = true
            storageRef.putFile(uri).addOnSuccessListener {
                // The download URL only exists once putFile has succeeded, hence the nesting. A
                // failure at either stage shows the same toast.
                storageRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                    db.collection("rooms").document(roomId).collection("messages").add(
                        mapOf(
                            "text" to "[Image]",
                            "attachmentUrl" to downloadUrl.toString(),
                            "attachmentName" to fileName,
                            "sender" to userName,
                            "loginId" to loginId,
                            "timestamp" to System.currentTimeMillis(),
                            "system" to false
                        )
                    )
                    // Cleared when the add is issued, not when Firestore confirms it.
                    isUploading.value = false
                }.addOnFailureListener {
                    isUploading.value = false
                    Toast.makeText(context, "Image upload failed", Toast.LENGTH_SHORT).show()
                }
            }.addOnFailureListener {
                isUploading.value = false
                Toast.makeText(context, "Image upload failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The room's snapshot listeners stop when the screen leaves
    DisposableEffect(roomId) {
        // Gets setters and the state holders themselves, so listener callbacks write straight into
        // this screen's state. onGetMessages is a lambda so that it reads the current list, not
        // the one from setup time. The result is a collection whose items are each removed on
        // disposal.
        val registrations = setupPublicRoomLogic(
            db = db,
            roomId = roomId,
            loginId = loginId,
            userName = userName,
            currentYoutubeLink = currentYoutubeLink,
            isVideoPlaying = isVideoPlaying,
            videoCurrentTime = videoCurrentTime,
            typingUsernames = typingUsernames,
            onGetTotalVisitors = { totalVisitors.value = it },
            onGetTodayMessages = { todayMessages.value = it },
            onGetPremiumCount = { premiumCount.value = it },
            onGetPremiumUsers = { premiumUsers.value = it },
            onGetMessages = { messages.value },
            onGetLiveUsers = { liveUsers.value = it },
            onSetAnnouncement = { announcement.value = it },
            onSetIsLoadingAnnouncement = { isLoadingAnnouncement.value = it },
            onSetMessages = { messages.value = it }
        )
        // A roomId change disposes first, removing the old room's listeners, before setup runs
        // again for the new room.
        onDispose { registrations.forEach { it.remove() } }
    }
    // Keyed on Unit, so the rotation starts once and is cancelled only when the screen leaves.
    LaunchedEffect(Unit) { rotatePublicRoomTips(tips, tipIndex) }
    // Gets the messages holder, not a copy of the list, so it scrolls against the newest value.
    LaunchedEffect(messages.value.size) { scrollPublicRoomToEnd(listState, messages) }
    // Every keystroke changes the key, which cancels the previous run and starts a new one, so
    // only the run for the latest text can finish.
    LaunchedEffect(messageText.value) {
        TypingIndicatorUpdate(typingRef, userName, messageText, showIcons)()
    }
    // Non-admin players follow the shared video time and play state
    LaunchedEffect(videoCurrentTime.value) {
        // Keyed on the time value, so a seek happens only when the shared time actually changes.
        PlayerSeekSync(loginId, localYouTubePlayer, playerCurrentTime, videoCurrentTime)()
    }
    LaunchedEffect(isVideoPlaying.value) {
        // Relaunches only when the shared play flag flips between true and false.
        PlayerPlayPauseSync(loginId, localYouTubePlayer, isVideoPlaying)()
    }
    DisposableEffect(roomId) {
        // Keyed on roomId like the listener effect, so both are disposed together on leaving or on
        // a room change.
        RoomScreenOnDispose(db, roomId, loginId, loginId, userName)
    }
    // A mic still held when the screen goes frees the microphone and its file
    DisposableEffect(voiceRecorder) {
        onDispose { voiceRecorder.stopRecording() }
    }

    // This host is where the copy button's snackbar appears.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 6.dp,
                shadowElevation = 2.dp
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onExit) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                    Text(
                        text = "Room code: $roomId",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Copies only the bare roomId, not the label text. The snackbar is launched in
                    // scope because showing it suspends until it is dismissed.
                    IconButton(onClick = {
                        clipboardManager.setText(AnnotatedString(roomId))
                        scope.launch { showRoomCodeCopiedSnackbar(snackbarHostState) }
                    }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = "Copy room code")
                    }
                    // Redrawn whenever the listener setup writes a new count into liveUsers.
                    Text(
                        text = "\uD83D\uDFE2 ${liveUsers.value} online",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    IconButton(onClick = { showVideoDialog.value = true }) {
                        Icon(Icons.Default.OndemandVideo, contentDescription = "Video mode")
                    }
                }
            }

            // Tips, stats and announcement make way for the player while a video is on
            AnimatedVisibility(visible = currentYoutubeLink.value == null) {
                PublicRoomColumnContent(
                    slideIn = slideIn,
                    slideOut = slideOut,
                    tipIndex = tipIndex,
                    tips = tips,
                    totalVisitors = totalVisitors,
                    todayMessages = todayMessages,
                    premiumCount = premiumCount,
                    showAnnouncement = showAnnouncement,
                    loginId = loginId,
                    isLoadingAnnouncement = isLoadingAnnouncement,
                    announcement = announcement,
                    newAnnouncementText = newAnnouncementText,
                    showAnnouncementEditDialog = showAnnouncementEditDialog
                ).apply { Content() }
            }
            // The same test as above, inverted but without animation, so the player appears at
            // once while the panel animates away.
            if (currentYoutubeLink.value != null) {
                RoomPlayerColumn(
                    loginId, db, context, currentYoutubeLink, localYouTubePlayer, roomId, playerCurrentTime
                )()
            }

            // weight(1f) gives the list the height left over by the header, panels and composer,
            // so it shrinks instead of pushing the composer off screen.
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // System messages are centred, outline-coloured lines with no sender or card;
                // every other message becomes a bubble.
                items(messages.value) { message ->
                    if (message.system) {
                        Text(
                            text = message.text,
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                        )
                    } else {
                        // Sides are decided by loginId, not by name, so two people sharing a
                        // display name still get separate sides.
                        val isOwn = message.loginId == loginId
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
                        ) {
                            // Premium senders' names take a fixed highlight colour; everyone else
                            // uses onSurface.
                            Text(
                                text = message.sender,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (message.loginId in premiumUsers.value) Color(0xFFDAA520)
                                else MaterialTheme.colorScheme.onSurface
                            )
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isOwn) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceVariant
                                ),
                                shape = RoundedCornerShape(20.dp)
                            ) {
                                MessageBodyContent(message, loginId, context, premiumUsers, previewImageUrl)
                            }
                        }
                    }
                }
            }

            if (typingUsernames.value.isNotEmpty()) {
                // One typist reads as "A is typing...". Several are joined with commas, so [A, B]
                // reads "A, B are typing...".
                Text(
                    text = if (typingUsernames.value.size == 1) "${typingUsernames.value[0]} is typing..."
                    else typingUsernames.value.joinToString(", ") + " are typing...",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            // Shown while isUploading is true. The image upload above sets that flag, and it is
            // also handed to VoiceSendButton.
            if (isUploading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The attachment and mic buttons share the showIcons flag, so they always hide and
                // show together.
                AnimatedVisibility(visible = showIcons.value) {
                    // The built button is invoked with this AnimatedVisibility scope as its
                    // argument.
                    AttachmentIconButton(loginId, attachmentLauncher, context, premiumUsers)(this)
                }
                AnimatedVisibility(visible = showIcons.value) {
                    PublicRoomMicContent(
                        loginId, context, voiceRecorder, isRecording, holdStartTime,
                        premiumUsers, pendingVoiceFile, showVoiceDialog
                    )
                }
                OutlinedTextField(
                    value = messageText.value,
                    onValueChange = { messageText.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Message") }
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Blank or whitespace-only text sends nothing. Otherwise the text goes out as
                // typed, untrimmed, and the field is cleared at once without waiting for
                // Firestore.
                Button(onClick = {
                    if (messageText.value.isNotBlank()) {
                        db.collection("rooms").document(roomId).collection("messages").add(
                            mapOf(
                                "text" to messageText.value,
                                "sender" to userName,
                                "loginId" to loginId,
                                "timestamp" to System.currentTimeMillis(),
                                "system" to false
                            )
                        )
                        messageText.value = ""
                    }
                }) {
                    Text("Send")
                }
            }
        }
    }

    // Each dialog is drawn outside the Scaffold. It stays open while its flag or value is set and
    // closes when that is cleared.
    if (showAnnouncementEditDialog.value) {
        AlertDialog(
            onDismissRequest = { showAnnouncementEditDialog.value = false },
            title = { Text("Edit Announcement") },
            text = { AnnouncementTextField(newAnnouncementText)() },
            confirmButton = {
                SaveAnnouncementButton(db, context, roomId, newAnnouncementText, showAnnouncementEditDialog)
            },
            dismissButton = { AnnouncementEditCancel(showAnnouncementEditDialog)() }
        )
    }
    if (showVideoDialog.value) {
        AlertDialog(
            onDismissRequest = { showVideoDialog.value = false },
            title = { Text("Video Mode") },
            text = { YoutubeLinkField(youtubeLinkInput) },
            confirmButton = { VideoModeButton(db, context, roomId, youtubeLinkInput, showVideoDialog) },
            dismissButton = { CloseVideoDialogButton(showVideoDialog) }
        )
    }
    // VoiceSendButton needs the recorded file, so the dialog waits for it
    if (showVoiceDialog.value && pendingVoiceFile.value != null) {
        AlertDialog(
            onDismissRequest = { showVoiceDialog.value = false },
            title = { Text("Voice message") },
            text = { Text("Send this voice message?") },
            confirmButton = {
                VoiceSendButton(
                    userName, loginId, db, roomId, context, pendingVoiceFile, isUploading, showVoiceDialog
                )
            },
            dismissButton = { PermanentRoomDismissVoiceButton(pendingVoiceFile, showVoiceDialog)() }
        )
    }
    previewImageUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { previewImageUrl.value = null },
            text = { AsyncImage(model = url, contentDescription = "Image preview", modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { previewImageUrl.value = null }) { Text("Close") } }
        )
    }
    // Always enabled, so system back calls onExit just like the arrow button, instead of the
    // default back action.
    BackHandler(true) {
        onExit()
    }
}
