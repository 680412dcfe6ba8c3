/*
 * Renders the body of one chat message as exactly one of three forms, chosen in this order: a
 * voice player if audioUrl is set, else a tappable image if attachmentUrl is set, else plain text.
 * For voice, a per-row MediaPlayer is driven by the isPlaying state. The button flips that state,
 * a LaunchedEffect keyed on it either loads and prepares the clip or stops it, and the completion
 * listener sets it back to false. Playback is gated on the message's loginId being the viewer's
 * loginId or being in premiumUsers. Tapping an image writes its URL into previewImageUrl for the
 * caller to show.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * loginId is the viewer's id, compared with message.loginId. premiumUsers and previewImageUrl are
 * caller-owned state, read and written through .value.
 */
@Composable
fun ColumnScope.MessageBodyContent(
    message: ChatMessage,
    loginId: String,
    context: Context,
    premiumUsers: MutableState<Set<String>>,
    previewImageUrl: MutableState<String?>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A message with both an audioUrl and an attachmentUrl shows only the player.
        if (message.audioUrl != null) {
            val mediaPlayer = remember { MediaPlayer() }
            // The player goes with its row, e.g. when the row scrolls out of the list
            DisposableEffect(mediaPlayer) { onDispose { mediaPlayer.release() } }
            // The sender and premium users may play voice messages
            val isAllowedToPlay = premiumUsers.value.contains(message.loginId) || message.loginId == loginId
            // Starts false, so nothing loads until the first tap. It is also the LaunchedEffect
            // key, so each flip restarts that effect.
            val isPlaying = remember { mutableStateOf(false) }

            // Keyed on isPlaying, so this reruns on every toggle; a false value stops the sound.
            LaunchedEffect(isPlaying.value) {
                if (message.audioUrl != null) {
                    if (isPlaying.value && isAllowedToPlay) {
                        try {
                            // reset() returns the player to the idle state so setDataSource can be
                            // called again after an earlier play or stop. MediaPlayer throws
                            // IllegalStateException if setDataSource is called outside the idle
                            // state.
                            mediaPlayer.reset()
                            mediaPlayer.setDataSource(context, Uri.parse(message.audioUrl))
                            // start() has to wait for the async prepare; calling it on an
                            // unprepared player fails. A Stop tapped meanwhile keeps it silent.
                            mediaPlayer.setOnPreparedListener { if (isPlaying.value) mediaPlayer.start() }
                            // Setting false here relaunches the effect. The player has already
                            // finished, so the effect does nothing more and the label returns to
                            // "Play voice message".
                            mediaPlayer.setOnCompletionListener { isPlaying.value = false }
                            mediaPlayer.prepareAsync()
                        } catch (e: Exception) {
                            // Clearing the flag relaunches the effect with false. Because the
                            // player is not playing, that run is a no-op.
                            isPlaying.value = false
                            Toast.makeText(context, "Playback failed", Toast.LENGTH_SHORT).show()
                        }
                    } else if (isPlaying.value && !isAllowedToPlay) {
                        Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
                        isPlaying.value = false
                    } else if (mediaPlayer.isPlaying) {
                        // Stop was tapped
                        mediaPlayer.stop()
                    }
                }
            }

            // Rebuilt when isAllowedToPlay or context changes, so a click always reads the current
            // permission.
            val onVoiceClick: () -> Unit = remember(isAllowedToPlay, context) {
                {
                    // Example: if another user's message comes from a non-premium sender, a tap
                    // only shows the toast and isPlaying stays false.
                    if (!isAllowedToPlay) {
                        Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
                    } else {
                        isPlaying.value = !isPlaying.value
                    }
                }
            }
            // A gray container marks a locked clip; allowed clips use the theme's primary color.
            val voiceContainerColor = if (isAllowedToPlay) MaterialTheme.colorScheme.primary else Color.Gray

            Button(
                onClick = onVoiceClick,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = voiceContainerColor)
            ) {
                // "Stop" wins whenever playing, before the permission is checked.
                Text(if (isPlaying.value) "Stop" else if (isAllowedToPlay) "Play voice message" else "🔒 Voice message")
            }
        } else if (message.attachmentUrl != null) {
            // Height is clamped to 150–250 dp, so very tall or very small images stay within that
            // band.
            val imageModifier = Modifier.heightIn(150.dp, 250.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            // Keyed on message, so a recycled row gets a handler that reads the new message's URL.
            val onPreviewClick: () -> Unit = remember(message) {
                {
                    message.attachmentUrl?.let { previewImageUrl.value = it }
                }
            }

            AsyncImage(
                model = message.attachmentUrl,
                contentDescription = message.attachmentName ?: "Image",
                modifier = imageModifier.clickable(onClick = onPreviewClick)
            )
        } else {
            // Fallback for messages with neither audio nor attachment.
            Text(message.text, fontSize = 16.sp, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
