/*
 * Renders the body of one chat bubble, chosen by its content: a voice message gets a full-width
 * play button, an attachment gets an image, and anything else shows its text. For voice, the
 * bubble owns a player and a playing flag. The button toggles the flag, and an effect keyed on
 * that flag calls playMessageAudio to start or stop playback.
 */
package com.evnobex.chat

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import android.media.MediaPlayer

@Composable
internal fun ColumnScope.MessageBubbleContent(
    msg: ChatMessage,
    premiumUsers: Set<String>,
    loginId: String,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (msg.audioUrl != null) {
            // Remembered per bubble, so the flag survives recomposition; both the button label and
            // the playback effect read it.
            val isPlaying = remember { mutableStateOf(false) }
            val mediaPlayer = remember { MediaPlayer() }
            // The player goes with its bubble, e.g. when the bubble scrolls out of the list
            DisposableEffect(mediaPlayer) { onDispose { mediaPlayer.release() } }
            // Playback is open when the sender is in the premium set or is the logged-in user. For
            // example, a message sent from loginId plays even when premiumUsers is empty.
            val isAllowedToPlay = premiumUsers.contains(msg.loginId) || msg.loginId == loginId
            val context = LocalContext.current
            // Keyed on the flag, so each toggle cancels the previous run and calls
            // playMessageAudio again. The first composition runs it with the flag false, which
            // takes the stop branch and does nothing while the player is idle.
            LaunchedEffect(isPlaying.value) {
                playMessageAudio(
                    isPlaying = isPlaying,
                    isAllowedToPlay = isAllowedToPlay,
                    mediaPlayer = mediaPlayer,
                    msg = msg,
                    context = context,
                )
            }
            Button(
                onClick = {
                    if (isAllowedToPlay) {
                        isPlaying.value = !isPlaying.value
                    } else {
                        Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isAllowedToPlay) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        Color.Gray
                    }
                ),
                modifier = Modifier.fillMaxWidth()
            ) {
                MessageBubblePlayButton(
                    isPlaying = isPlaying,
                    isAllowedToPlay = isAllowedToPlay,
                )
            }
        } else if (msg.attachmentUrl != null) {
            // Height stays between 150 and 250 dp, so the bubble neither collapses before the
            // image loads nor grows with a tall one; the description falls back to "Image".
            AsyncImage(
                model = msg.attachmentUrl,
                contentDescription = msg.attachmentName ?: "Image",
                modifier = Modifier
                    .heightIn(min = 150.dp, max = 250.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { }
            )

        } else {
            Text(
                text = msg.text,
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp)
            )
        }
    }
}
