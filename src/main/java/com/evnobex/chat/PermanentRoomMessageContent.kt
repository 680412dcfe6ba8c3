/*
 * Draws the body of one chat message as exactly one of three things: a voice play or pause button,
 * an image or file attachment, or plain text. The caller passes in three shared states.
 * currentlyPlayingUrl and activePlayer hold the single MediaPlayer in use across all rows, so
 * starting one message's audio releases whichever player another row had started. previewImageUrl
 * only records which image was tapped; nothing here displays it.
 */
package com.evnobex.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun ColumnScope.PermanentRoomMessageContent(
    msg: ChatMessage,
    context: Context,
    currentlyPlayingUrl: MutableState<String?>,
    activePlayer: MutableState<MediaPlayer?>,
    previewImageUrl: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Branch order sets priority. A message with both audioUrl and attachmentUrl shows only
        // the voice button, and text appears only when both are null.
        when {
            msg.audioUrl != null -> {
                // Matches by URL rather than by player state, so this stays true while the audio
                // is paused or still preparing. It turns false only when the URL is cleared or
                // another row claims it.
                val isPlaying = msg.audioUrl == currentlyPlayingUrl.value
                // Keyed on the audio URL, so a composable reused for a different message starts
                // out not loading.
                val isLoading = remember(msg.audioUrl) { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            if (isPlaying) {
                                // A second tap on the owning row toggles pause and resume on the
                                // existing player. If activePlayer is null, the tap does nothing.
                                activePlayer.value?.let { existingPlayer ->
                                    if (existingPlayer.isPlaying) existingPlayer.pause() else existingPlayer.start()
                                }
                            } else {
                                // Releases the player of whichever message was active before
                                // claiming the shared state, so at most one player is alive at a
                                // time.
                                activePlayer.value?.release()
                                activePlayer.value = null
                                currentlyPlayingUrl.value = msg.audioUrl
                                isLoading.value = true
                                // Playback begins in the prepared listener because prepareAsync
                                // returns before the stream is ready. Shared before the setup below,
                                // so a failing setup's reset is not undone by an assignment after it.
                                MediaPlayer().apply {
                                    activePlayer.value = this
                                    setOnPreparedListener {
                                        isLoading.value = false
                                        start()
                                    }
                                    // Natural completion clears both shared values, which turns
                                    // this row's button back to "Play Voice" and frees the player.
                                    setOnCompletionListener {
                                        currentlyPlayingUrl.value = null
                                        activePlayer.value = null
                                        release()
                                    }
                                    // A stream that fails while preparing resets the same state.
                                    setOnErrorListener { _, _, _ ->
                                        isLoading.value = false
                                        currentlyPlayingUrl.value = null
                                        activePlayer.value = null
                                        release()
                                        // Returning true marks the error as handled, so
                                        // MediaPlayer does not also invoke the completion listener
                                        // and run a second release.
                                        true
                                    }
                                    try {
                                        setDataSource(msg.audioUrl.toString())
                                        prepareAsync()
                                    } catch (e: Exception) {
                                        // Exceptions thrown synchronously by setDataSource or
                                        // prepareAsync never reach the error listener, so the same
                                        // reset is repeated here.
                                        isLoading.value = false
                                        currentlyPlayingUrl.value = null
                                        activePlayer.value = null
                                        release()
                                    }
                                }
                            }
                        },
                        // Loading counts only while this row owns the shared player: a row whose
                        // preparing player was released for another message never hears back.
                        enabled = !(isLoading.value && isPlaying)
                    ) {
                        // Shows the spinner only while this row owns the player and is waiting for
                        // the prepared callback.
                        if (isLoading.value && isPlaying) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                        } else {
                            Text(if (isPlaying) "Pause" else "Play Voice")
                        }
                    }
                }
            }

            msg.attachmentUrl != null -> {
                // A case-insensitive substring test anywhere in the URL, not a check of the
                // ending. For example, "photo.PNG?size=2" counts as an image, while a name without
                // one of the four extensions falls through to the file button.
                val isImage: Boolean =
                    msg.attachmentUrl.contains(".jpg", ignoreCase = true) ||
                    msg.attachmentUrl.contains(".jpeg", ignoreCase = true) ||
                    msg.attachmentUrl.contains(".png", ignoreCase = true) ||
                    msg.attachmentUrl.contains(".gif", ignoreCase = true)
                if (isImage) {
                    AsyncImage(
                        model = msg.attachmentUrl,
                        contentDescription = msg.attachmentName ?: "Image",
                        modifier = Modifier
                            .heightIn(min = 150.dp, max = 250.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // Only stores the URL in the shared state; whatever reads
                                // previewImageUrl decides how to show it.
                                previewImageUrl.value = msg.attachmentUrl.toString()
                            }
                    )
                } else {
                    // The view intent carries only the parsed URI and no MIME type, so the system
                    // picks a handler from the URI alone.
                    TextButton(onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(msg.attachmentUrl)
                        )
                        // With no app for the file's type, say so instead of crashing.
                        try {
                            // startActivity throws ActivityNotFoundException when no installed app
                            // can open the URI, which the catch below turns into a toast.
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, "No app can open this file", Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        Icon(
                            painter = painterResource(id = android.R.drawable.ic_menu_upload),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        // Falls back to a generic label when the message has no attachment name.
                        Text(msg.attachmentName ?: "Open Attachment")
                    }
                }
            }

            else -> {
                // Reached only when neither audio nor attachment is present; the body text is
                // drawn at 16sp on top of the theme's bodyLarge style.
                Text(msg.text, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp))
            }
        }
    }
}
