/*
 * Runs the public lounge chat against the fixed Firestore room "public_lounge". On entry it writes
 * the user's presence document and a join message, then keeps five snapshot listeners that feed
 * Compose state: messages, online count, premium ids, the room's announcement and shared video,
 * and the names of people typing. User actions write back to the same room: text messages that
 * pass a whole-word filter, premium-only image and voice uploads that go through Firebase Storage
 * and end as a message document, a typing marker, and, for the "ADMIN" login, an announcement and
 * a shared YouTube video. When the screen leaves composition, a DisposableEffect removes the
 * listeners, stops the recorder, deletes the presence and typing documents and posts a leave
 * message. MessageBubble draws each message, and extractVideoId pulls the video id out of a
 * YouTube link.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Chat screen for the lounge. userName is written as nickname or sender into every presence,
 * typing and message document. The back key calls onExit, and the room cleanup runs only when the
 * caller removes this composable.
 */
@Composable
fun PublicRoomScreen(userName: String, onExit:()->Unit) {
    val context = LocalContext.current
    // Remembered, so a missing login id gives one id for the whole visit, not a new one at each recomposition
    val loginId = remember { SharedPreferencesHelper.getLoginId(context) ?: UUID.randomUUID().toString() }
    // getInstance returns the default Firestore instance, so every recomposition gets the same
    // client.
    val firestore = FirebaseFirestore.getInstance()
    var showBanner by remember { mutableStateOf(true) }
    var announcement by remember { mutableStateOf("") }
    var showVideoDialog by remember { mutableStateOf(false) }
    var videoUrlInput by remember { mutableStateOf("") }
    // Starts true because announcement starts as "". The room listener keeps both in step, so a
    // blank or missing announcement hides the announcement line.
    var noAnnouncement by remember { mutableStateOf(announcement.isBlank()) }

    // Both transitions slide the banner 40 px above its place and are used only by the welcome
    // banner.
    val enterTransition = slideInVertically(initialOffsetY = { -40 }) + fadeIn(initialAlpha = 0.3f)
    val exitTransition = slideOutVertically(targetOffsetY = { -40 }) + fadeOut()
    var currentVideoUrl by remember { mutableStateOf<String?>(null) }
    var isVideoPlaying by remember { mutableStateOf(false) }
    // Seconds from the room document's videoStartTime, compared against currentSecond to decide
    // whether to seek.
    var videoStartTime by remember { mutableStateOf(0.0) }
    // Last position the player reported through onCurrentSecond. A newly created player view also
    // loads the video at this second.
    var currentSecond by remember { mutableStateOf(0f) }
    // Stays null until the player view calls onReady, and the seek and play/pause effects do
    // nothing while it is null.
    var youTubePlayer by remember { mutableStateOf<YouTubePlayer?>(null) }
    var messageText by remember { mutableStateOf("") }
    // Replaced as a whole by every messages snapshot, already sorted by timestamp.
    var messages by remember { mutableStateOf(listOf<ChatMessage>()) }
    var showEmojiBar by remember {mutableStateOf(false) }
    // Shows 1 until the first presence snapshot sets the real number of presence documents.
    var onlineCount by remember { mutableStateOf(1) }
    val listState = rememberLazyListState()
    var showAdminMenu by remember { mutableStateOf(false) }
    var adminAnnouncement by remember { mutableStateOf("") }
    // Document ids of users whose is_premium is true. Membership is checked against login ids, so
    // the badges and the premium-only buttons rely on a user's document id matching their login
    // id.
    var premiumUsers by remember { mutableStateOf(setOf<String>()) }
    var isUploading by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // File returned by stopRecording. The preview dialog opens only while this is non-null and
    // showVoicePreview is true.
    var recordedFile by remember { mutableStateOf<File?>(null) }
    var showVoicePreview by remember { mutableStateOf(false) }
    var isUploadingVoice by remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecorder(context) }
    var recordingStartTime by remember { mutableStateOf(0L) }
    // Every read and write on this screen goes under rooms/public_lounge.
    val roomId = "public_lounge"
    // GetContent returns a content Uri, or null when the picker is cancelled, in which case
    // nothing happens.
    val pickPublicImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(uri)
            // Only PNG, GIF and JPEG get an extension. Any other type, or a null type from the
            // resolver, gives an empty one, so a WebP file is stored as attachment_<millis> with
            // no suffix.
            val extension = when(mimeType) {
                "image/png" -> ".png"
                "image/gif" -> ".gif"
                "image/jpeg" -> ".jpg"
                else -> ""
            }
            val fileName = "attachment_${System.currentTimeMillis()}$extension"
            val storageRef = FirebaseStorage.getInstance().reference.child("attachments/$fileName")
            isUploading = true
            // Uploads in two steps: store the file, then ask for its download URL, then add a
            // message whose text is "[Image]". Its attachmentUrl makes MessageBubble hand it to
            // MessageBubbleContent.
            storageRef.putFile(uri).addOnSuccessListener {
                // The message is written only if the URL lookup succeeds, so an image can be
                // stored without any message pointing at it.
                storageRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                    firestore.collection("rooms")
                        .document(roomId).collection("messages").add(mapOf(
                        "text" to "[Image]",
                            "attachmentUrl" to downloadUrl.toString(),
                                "attachmentName" to fileName,
                                    "sender" to userName,
                                "loginId" to loginId,
                                "timestamp" to System.currentTimeMillis(),
                                "system" to false
                            ))

                }.addOnFailureListener {
                    // Shown when the URL lookup fails after the file was stored.
                    Toast.makeText(context, "Image upload failed", Toast.LENGTH_SHORT).show()
                }
                // Runs when the file is stored, so the progress dialog closes while the URL lookup
                // and message write are still pending.
                isUploading = false
            }.addOnFailureListener{
                // A failed upload clears the progress dialog before the toast, so the user is not
                // stuck behind it.
                isUploading = false
                Toast.makeText(context, "Image upload failed",
                Toast.LENGTH_SHORT) . show()
            }
        }
    }

    // Nicknames from the typing collection, with this user's own document left out.
    var typingUsers by remember { mutableStateOf(listOf<String>()) }
    // Both counts are recomputed from each messages snapshot; see the messages listener.
    var messageCount by remember { mutableStateOf(0) }
    // True while the input is blank. The typing effect sets it, and it hides the image and voice
    // buttons while a message is being typed.
    var showExtraButtons by remember { mutableStateOf(true) }
    var memberCount by remember { mutableStateOf(0) }
    var premiumCount by remember { mutableStateOf(0) }

    // Rotating banner texts. Their count sets the bound of welcomeIndex.
    val welcomeMessages = listOf(
        "\uD83C\uDF0D Welcome to the Public Lounge!",
        "\uD83E\uDEC2 Be kind \u2014 this space is for everyone.",
        "\u2728 Premium users shine with a gold badge!",
        "\uD83D\uDCAC Keep chatting. Keep vibing.",
        "\uD83D\uDCE2 Say hi to someone new today!"
    )
    // Starts at a random valid index, so the first text differs between visits.
    var welcomeIndex by remember { mutableStateOf(welcomeMessages.indices.random())}
    // All entries are lowercase because the typed text is lowercased before matching. Each entry
    // becomes a regex pattern unescaped, which works because entries hold only letters and spaces.
    // Two-word entries can match because the sanitized text keeps spaces, and repeated entries
    // change nothing since any() stops at the first hit.
    val blockedWords = listOf(
        //english
        "fuck", "motherfucker", "sex", "bomb", "murder", "kill", "pusssy", "ass", "blowjob",
        //hindi /romanized
        "chut", "madarchod", "bhadve", "laudu", "lund", "behanchod", "gand", "randi",
        "randva", "lash", "chodna", "chod", "chaman", "chutiya", "gandu",
        "bhenchod", "kutta", "saala", "gaand", "pichwada", "bhains",
        "tatti", "neech", "gandagi", "gandu", "maadarchod","chudail", "jhopdi","launde","bhosdike","chutmar","khati","bhadwa",
        "ratri", "kutta", "rakshas", "loota",
        //english
        "bitch", "shit", "asshole", "dick", "cunt", "pussy", "fag", "bastard",
        "twat", "slut", "whore", "jerkoff", "douchebag", "freakin", "cum",
        "suck", "bimbo", "retard", "dumbass", "pendejo", "puta",
        "asslicker", "cock", "fistfuck", "gangbang", "rape",
        "incest", "pedophile", "zoophile", "bestiality",
        "nazi", "racist", "terrorist", "crackhead", "methhead","heroin",
        "weed","dope","coke","pot","marijuana","crack","oxy","ecstasy",
        "pillpopper","drunk","alcoholic","stoner","bender",
        "suicide", "kill yourself", "die", "self harm", "cut", "slit",
        "gun", "knife", "shoot", "massacre", "hate crime",
        "bombing", "isis", "al qaeda", "jihad", "extremist",
        "terror", "terrorist", "bomb", "bombing", "explosives",
        "suicide bomber", "radical", "osama bin laden", "blow up",
        "killing spree", "massacre", "execution", "extremism",
        "caliphate", "militant", "insurgency", "blow shit up", "terrorize",
        "gunman"
    )
    // Rotates the welcome banner text
    LaunchedEffect(Unit) {
        // The loop ends only when the effect's coroutine is cancelled as the screen leaves,
        // because delay is cancellable. With five texts, index 4 wraps to 0.
        while (true) {
            delay(5000)
            welcomeIndex = (welcomeIndex + 1) % welcomeMessages.size
        }
    }

    // Keyed on the list size, so it scrolls when messages are added or removed, not when a
    // message's content changes. The guard prevents scrolling to index -1 on an empty list.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()){
            listState.animateScrollToItem(messages.size - 1)
        }

    }

    // The lounge's snapshot listeners, removed when the screen leaves
    val listeners = remember { mutableListOf<ListenerRegistration>() }
    // roomId never changes, so this runs once each time the screen enters composition. The
    // presence document is keyed by loginId, so one login on two devices shares a single presence
    // entry.
    LaunchedEffect(roomId){
        val roomRef = firestore.collection("rooms").document(roomId)
        roomRef.collection("presence").document(loginId)
            .set(mapOf("nickname" to userName, "joinedAt" to System.currentTimeMillis()))
        roomRef.collection("messages")
            .add(mapOf(
                "text" to "$userName Joined the Room!" ,
                "sender" to "System",
                "loginId" to loginId,
                "timestamp" to System.currentTimeMillis(),
                "system" to true
            ) )
        // Errors arrive as a null snapshot and leave the current state as it is. Documents that
        // toObject cannot map are dropped by mapNotNull.
        listeners += roomRef.collection("messages")
            .orderBy("timestamp").addSnapshotListener { snapshot, _ ->
                if (snapshot != null){
                    messages = snapshot.documents.mapNotNull {
                        it.toObject(ChatMessage::class.java)
                    }
                    messageCount = messages.size
                    // Counts distinct login ids over all messages, join and leave messages
                    // included, so anyone who has ever joined is a member. Example: A joins, B
                    // joins, B sends two messages: 4 messages, 2 members.
                    memberCount = messages.map { it.loginId }.distinct().size
                }
            }
        // Online count is simply the number of presence documents, each added on entry and deleted
        // on dispose.
        listeners += roomRef.collection("presence").addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                onlineCount = snapshot.size()
            }
        }
        // Reads the whole users collection filtered by is_premium, not just people in this room,
        // so premiumCount counts every premium user.
        listeners += firestore.collection("users").whereEqualTo("is_premium", true).addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                premiumUsers = snapshot.documents.map { it.id }.toSet()
                premiumCount = premiumUsers.size
            }
        }
        // Missing fields fall back to blank, null, false and 0.0. A removed videoUrl hides the
        // player and shows the header block again.
        listeners += roomRef.addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                announcement = snapshot.getString("announcement") ?: ""
                noAnnouncement = announcement.isBlank()
                currentVideoUrl = snapshot.getString("videoUrl")
                isVideoPlaying = snapshot.getBoolean("videoPlaying") ?: false
                videoStartTime = snapshot.getDouble("videoStartTime") ?: 0.0
            }
        }
        // Documents without a nickname are skipped, and this user's own typing document is
        // filtered out by id.
        listeners += roomRef.collection("typing").addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                typingUsers = snapshot.documents.filter { it.id != loginId }.mapNotNull {
                    it.getString("nickname")
                }
            }
        }
    }

    // loginId is remembered, so the key never changes and onDispose runs only when the screen
    // leaves composition. The listeners are removed first, then the Firestore writes are issued
    // without waiting for their result.
    DisposableEffect(loginId) {
        onDispose {
            listeners.forEach { it.remove() }
            // A recording still running when the screen goes frees the microphone and its file
            recorder.stopRecording()
            val roomRef = firestore.collection("rooms").document(roomId)
            roomRef.collection("presence").document(loginId).delete()
            roomRef.collection("typing").document(loginId).delete()
            roomRef.collection("messages").add(mapOf(
                "text" to "$userName left the Room",
                "sender" to "System",
                "loginId" to loginId,
                "timestamp" to System.currentTimeMillis(),
                "system" to true
            ))
        }
    }

    // The layout runs top to bottom: online pill, header or video, message list filling the
    // remaining height, typing line, input row, emoji bar.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp)
            .background(MaterialTheme.colorScheme.background)
    ) {
        Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp, shadowElevation = 2.dp
        ) {
            Text(
                text = "\uD83D\uDFE2 $onlineCount online",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(
                    horizontal = 16.dp, vertical = 12.dp
                )
            )
        }

        // The header block (banner, announcement, counts, share button) is shown only while no
        // video is set, and gives way to the player.
        AnimatedVisibility(visible = currentVideoUrl.isNullOrEmpty()) {
            Column {
                AnimatedVisibility(visible = showBanner, enter = enterTransition, exit = exitTransition) {
                    Text(
                        text = welcomeMessages[welcomeIndex],
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center
                    )
                }
                if (!noAnnouncement) {
                    Text(
                        text = "\uD83D\uDCE2 Announcement: $announcement",
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Text(
                    text = "$messageCount messages \u2022 $memberCount members \u2022 $premiumCount premium",
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
                // Admin controls depend only on the login id being the literal "ADMIN".
                if (loginId == "ADMIN") {
                    TextButton(onClick = {
                        videoUrlInput = ""
                        showVideoDialog = true
                    }) {
                        Text("Share video")
                    }
                }
            }
        }

        if (loginId == "ADMIN") {
            IconButton(onClick = { showAdminMenu = true },
                modifier = Modifier.align(Alignment.End).padding(bottom = 12.dp)) {
                Icon(Icons.Default.Settings, "Admin")
            }
        }

        if (!currentVideoUrl.isNullOrEmpty()) {
            Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant) {
                Column {
                    // The factory runs when the view is created. onReady stores the player and
                    // loads the current URL at currentSecond, so a view that is created again
                    // resumes near the last position it reported.
                    AndroidView(
                        factory = { viewContext ->
                            YouTubePlayerView(viewContext).apply {
                                addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                                    override fun onReady(player: YouTubePlayer) {
                                        youTubePlayer = player
                                        // A null URL becomes "", and extractVideoId("") returns
                                        // "".
                                        player.loadVideo(extractVideoId(currentVideoUrl ?: ""), currentSecond)
                                    }

                                    override fun onCurrentSecond(player: YouTubePlayer, second: Float) {
                                        currentSecond = second
                                    }
                                })
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        // The player goes with the view when the video stops or the screen leaves
                        onRelease = { it.release() }
                    )
                    // update needs an existing document. That holds here because the player shows
                    // only after the room document has supplied a videoUrl.
                    if (loginId == "ADMIN") {
                        TextButton(onClick = {
                            firestore.collection("rooms").document(roomId).update("videoUrl", null)
                            Toast.makeText(context, "Video stopped", Toast.LENGTH_SHORT).show()
                        }) {
                            Text("Stop video")
                        }
                    }
                }
            }
        }

        // weight(1f) gives the list all height left after the fixed rows, which keeps the input
        // row at the bottom.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(),
        state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            itemsIndexed(messages) { _, message ->
                MessageBubble(msg = message,
                    loginId = loginId,
                    premiumUsers = premiumUsers)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Path rooms/public_lounge/typing/<loginId>. It is the same document that onDispose
        // deletes.
        val typingDoc = firestore.collection("rooms").document(roomId)
            .collection("typing").document(loginId)
        // Keeps the video position in sync with the room's start time
        LaunchedEffect(videoStartTime) {
            val player = youTubePlayer
            // Admins never seek; their player only reports its position. A viewer seeks only if
            // the gap is over 2 s: at 10.5 s with a start time of 14.0, the gap of 3.5 causes a
            // seek, while at 13.0 the gap of 1.0 does not. It is checked only when videoStartTime
            // changes.
            if (player != null && loginId != "ADMIN" && abs(currentSecond - videoStartTime.toFloat()) > 2f) {
                player.seekTo(videoStartTime.toFloat())
            }
        }
        // Follows the room's videoPlaying flag. If the player is not ready yet, the effect returns
        // and runs again only when the flag changes.
        LaunchedEffect(isVideoPlaying) {
            val player = youTubePlayer ?: return@LaunchedEffect
            if (isVideoPlaying) player.play() else player.pause()
        }
        // Runs again on every edit. Non-blank text rewrites the typing document with a fresh
        // typingAt, and blank text deletes it, which includes the clear after a message is sent.
        LaunchedEffect(messageText){
            showExtraButtons = messageText.isBlank()
            if (messageText.isNotBlank()){
                typingDoc.set(mapOf(
                    "nickname" to userName,
                    "typingAt" to System.currentTimeMillis()
                ))
            } else {
                typingDoc.delete()
            }
        }
        // One name reads "X is typing...", and several are joined with commas and use "are".
        if (typingUsers.isNotEmpty()) {
            Text(text = if (typingUsers.size == 1) "${typingUsers.first()} is typing..." else "${typingUsers.joinToString(", ")} are typing...",
                modifier = Modifier.padding(bottom = 4.dp), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall)
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { showEmojiBar = !showEmojiBar }) {
                Icon(Icons.Default.Star, null)
            }
            // Both extra buttons are hidden while the input has text, through showExtraButtons.
            AnimatedVisibility(visible = showExtraButtons) {
                IconButton(onClick = {
                    if (premiumUsers.contains(loginId)) {
                        pickPublicImageLauncher.launch("image/*")
                    } else {
                        Toast.makeText(context, "Image sharing is for premium users", Toast.LENGTH_SHORT).show()
                    }
                }) {
                    Icon(Icons.Default.Add, "Attach image")
                }
            }
            AnimatedVisibility(visible = showExtraButtons) {
                // The button toggles: one tap starts recording, the next tap stops it and opens
                // the voice preview.
                IconButton(onClick = {
                    if (!premiumUsers.contains(loginId)) {
                        Toast.makeText(context, "Voice messages are for premium users", Toast.LENGTH_SHORT).show()
                    } else if (!isRecording) {
                        // A refused or busy microphone makes the recorder throw: say so, as the private room does
                        try {
                            recorder.startRecording()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Mic error", Toast.LENGTH_SHORT).show()
                            return@IconButton
                        }
                        // Set only after startRecording returns, so a failed start leaves
                        // isRecording false.
                        recordingStartTime = System.currentTimeMillis()
                        isRecording = true
                    } else {
                        // The stopped file goes to recordedFile, and the preview dialog below
                        // needs it to be non-null.
                        recordedFile = recorder.stopRecording()
                        isRecording = false
                        showVoicePreview = true
                    }
                }) {
                    Text(if (isRecording) "\u23F9" else "\uD83C\uDFA4")
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            // AlertDialog opens in its own window, so being declared inside the input Row does not
            // affect where it appears.
            if (showAdminMenu) {
                AlertDialog(onDismissRequest = { showAdminMenu = false } , confirmButton = {
                    TextButton(onClick = {
                        // A merge, as the lounge's room document may not exist yet
                        firestore.collection("rooms").document(roomId).set(mapOf("announcement" to adminAnnouncement), SetOptions.merge())
                        Toast.makeText(context, "Announcement posted", Toast.LENGTH_SHORT).show()
                        showAdminMenu = false
                    }) {
                        Text("Announce")
                    }
                }, dismissButton = {
                    TextButton(onClick = {
                        showAdminMenu = false
                    }) {
                        Text("Cancel")
                    }
                }, title = { Text("Admin")}, text = {
                    OutlinedTextField(value = adminAnnouncement, onValueChange = { adminAnnouncement = it },
                        label = { Text("Announcement") })
                })
            }
            if (showVideoDialog) {
                AlertDialog(onDismissRequest = { showVideoDialog = false }, confirmButton = {
                    TextButton(onClick = {
                        if (extractVideoId(videoUrlInput).isEmpty()) {
                            Toast.makeText(context, "Invalid YouTube link", Toast.LENGTH_SHORT).show()
                        } else {
                            firestore.collection("rooms").document(roomId).set(mapOf(
                                "videoUrl" to videoUrlInput,
                                "videoPlaying" to true,
                                "videoStartTime" to 0.0
                            ), SetOptions.merge())
                            showVideoDialog = false
                        }
                    }) {
                        Text("Share")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showVideoDialog = false }) {
                        Text("Cancel")
                    }
                }, title = { Text("Share YouTube video") }, text = {
                    OutlinedTextField(value = videoUrlInput, onValueChange = { videoUrlInput = it },
                        label = { Text("YouTube link") })
                })
            }
            // Edits that would make the text longer than 250 characters are dropped as a whole, so
            // the field keeps its previous text.
            OutlinedTextField(value = messageText, onValueChange = { if ( it.length <= 250 ) messageText = it },
                modifier = Modifier.weight(1f), label = { Text("Message")})
            Spacer(modifier = Modifier.width(8.dp))
            Button(onClick = {
                if (!messageText.isBlank()) {
                    // The match is case-insensitive because the text is lowercased first.
                    val input = messageText.lowercase()
                    // Every character that is not an ASCII letter, digit or whitespace becomes a
                    // space, so punctuation glued to a word ("word!") still leaves a word
                    // boundary. Non-ASCII letters also become spaces.
                    val sanitizedInput = Regex("[^a-zA-Z0-9\\s]").replace(input, " ")
                    // Whole words only, so "class" or "skill" don't count as "ass" or "kill"
                    if ( blockedWords.any {
                        // A regex is compiled for each listed word on every send.
                        Regex("\\b$it\\b").containsMatchIn(sanitizedInput)
                        }) {
                        Toast.makeText(context, "\u26A0\uFE0F Be polite. Message not sent.", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                // The original text is stored, not the lowercased and sanitized copy used for
                // matching.
                firestore.collection("rooms").document(roomId).collection("messages").add(
                    mapOf(
                        "text" to messageText,
                        "sender" to userName,
                        "loginId" to loginId,
                        "timestamp" to System.currentTimeMillis(),
                        "system" to false
                    )
                )
                // Clearing the input also makes the typing effect delete the typing document and
                // show the extra buttons again.
                messageText = ""
              }
            })
            {
                Text("Send")
            }
        }
       // Tapping an emoji appends it to the message text, and the emoji bar stays open until the
       // star button is tapped again.
       if (showEmojiBar) {
           Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
           horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
               val emojis = listOf("\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83E\uDD23", "\uD83D\uDE05", "\uD83D\uDE0D","\uD83E\uDD73","\uD83D\uDE0E","\uD83D\uDE22", "\uD83E\uDD16")
               emojis.forEach { emoji ->
                   TextButton(onClick = { messageText = "$messageText$emoji" })
                   {
                       Text(emoji)
                   }
               }
           }
           }

    }
    // Shown only with both the flag and a recorded file. Send clears the flag first so the dialog
    // closes before the upload starts.
    if (showVoicePreview && recordedFile != null) {
        AlertDialog(onDismissRequest = { showVoicePreview = false }, confirmButton = {
            TextButton(onClick = {
                val file = recordedFile ?: return@TextButton
                showVoicePreview = false
                isUploadingVoice = true
                val voiceRef = FirebaseStorage.getInstance().reference.child("voice/${file.name}")
                voiceRef.putFile(Uri.fromFile(file)).addOnSuccessListener {
                    voiceRef.downloadUrl.addOnSuccessListener { downloadUrl ->
                        firestore.collection("rooms").document(roomId).collection("messages").add(mapOf(
                            "text" to "[Voice]",
                            "audioUrl" to downloadUrl.toString(),
                            "sender" to userName,
                            "loginId" to loginId,
                            "timestamp" to System.currentTimeMillis(),
                            "system" to false
                        ))
                        // The voice progress dialog clears only after the message write has been
                        // issued, or on either failure.
                        isUploadingVoice = false
                    }.addOnFailureListener {
                        isUploadingVoice = false
                        Toast.makeText(context, "Voice upload failed", Toast.LENGTH_SHORT).show()
                    }
                }.addOnFailureListener {
                    isUploadingVoice = false
                    Toast.makeText(context, "Voice upload failed", Toast.LENGTH_SHORT).show()
                }
            }) {
                Text("Send")
            }
        }, dismissButton = {
            TextButton(onClick = {
                recordedFile = null
                showVoicePreview = false
            }) {
                Text("Discard")
            }
        }, title = { Text("Voice message") }, text = { Text("Send this voice message?") })
    }
    // Both progress dialogs ignore outside taps and have no buttons. They close only when the
    // upload callbacks clear their flags.
    if (isUploadingVoice) {
        AlertDialog(onDismissRequest = { }, confirmButton = { },
            title = { Text("Uploading") }, text = { Text("Uploading voice message...") })
    }
    if (isUploading) {
        AlertDialog(onDismissRequest = { }, confirmButton = { },
            title = { Text("Uploading") }, text = { Text("Uploading image...") })
    }
    // Back always calls onExit, and the presence cleanup happens when the caller then removes this
    // screen.
    BackHandler(true) {
        onExit()
    }
}
/**
 * Draws one message. Ownership compares the message's loginId with the viewer's, and premium
 * status is membership of the sender's login id in premiumUsers.
 */
@Composable
fun MessageBubble(
    msg: ChatMessage,
    loginId: String,
    premiumUsers: Set<String>
) {
    val isOwn = msg.loginId == loginId
    val isPremium = premiumUsers.contains(msg.loginId)
    val senderColor = if (isPremium) Color(0xFFDAA520) else MaterialTheme.colorScheme.onSurface
    // Own messages take priority over premium styling: a premium user sees their own bubbles in
    // primaryContainer and without a border.
    val bubbleColor = when {
        isOwn -> MaterialTheme.colorScheme.primaryContainer
        isPremium -> MaterialTheme.colorScheme.secondaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // The border is drawn only around other users' premium messages.
    val premiumBorder = if (isPremium && !isOwn) {
        Modifier.border(2.dp, Color(0xFFFFD700), RoundedCornerShape(20.dp))
    } else Modifier



    // The timestamp in milliseconds is shown on a 12-hour clock in the device locale, with a new
    // formatter for each bubble.
    val timeStr = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(msg.timestamp))

    // System messages (join and leave) show only centered text, with no sender, bubble or time.
    if (msg.system) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = msg.text,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 13.sp, textAlign = TextAlign.Center),
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
            ) {
                // The sender's name, with a star if they are premium, appears only above other
                // people's messages.
                if (!isOwn) {
                    Row( verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = msg.sender,
                            style = MaterialTheme.typography.labelSmall.copy(color = senderColor),
                        )
                        if (isPremium) {
                            Icon(
                                modifier = Modifier.size(14.dp),
                                imageVector = Icons.Default.Star,
                                contentDescription = "Premium",
                                tint = Color(0xFFFFD700)
                            )
                        }
                    }
                }

                Card(
                    modifier = premiumBorder,
                    colors = CardDefaults.cardColors(containerColor = bubbleColor),
                    shape = RoundedCornerShape(20.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    // Voice and image messages get their play button or picture
                    if (msg.audioUrl != null || msg.attachmentUrl != null) MessageBubbleContent(msg, premiumUsers, loginId)
                    else Text(
                        text = msg.text,
                        modifier = Modifier.padding(12.dp),
                        color = if (isPremium && !isOwn) Color(0xFFDAA520)
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }

                Text(
                    text = timeStr,
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

}

fun extractVideoId(url: String): String {
    val regex = Regex("((?<=(v=))([\\w-]+)|(?<=be/)([\\w-]+))")
    return regex.find(url)?.value?: ""

}

/**
 * A stateless announcement editor shown only while show is true. Both buttons call onDismiss, and
 * edits go to onAnnouncementChanged, so saving is left to the caller.
 */
@Composable
fun ShowAnnouncementDialog(
    show: Boolean,
    announcement: String,
    onDismiss: () -> Unit,
    onAnnouncementChanged: (String) -> Unit
    ) {
    if (show) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Announcement")
            },
            text = {
                OutlinedTextField(
                    value = announcement,
                    onValueChange = onAnnouncementChanged,
                    label = { Text("Announcement") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    singleLine = false,
                )
            }
        )
    }
}




/**
 * Calls the full screen with a fixed name and an onExit that does nothing, so running it triggers
 * the same Firestore effects as the real screen.
 */
@Composable
fun PreviewPublicRoomScreen() {
    PublicRoomScreen(userName = "John Doe",{})

}
