/*
 * Syncs an ambient-sound theme for a chat room through one Firestore document and plays it locally
 * on a looping MediaPlayer. A snapshot listener copies the shared theme, play flag and start time
 * into Compose state. A LaunchedEffect keyed on those values and the local mute flag rebuilds the
 * player on every change, seeking by the time elapsed since the shared start so devices stay
 * roughly in step. Optional buttons write the shared document, while muting affects only this
 * device.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.FirebaseFirestore

@Composable
fun ThemeManager(roomId: String, context: Context, showControls: Boolean) {
    // Every device in the room reads and writes this one document, so it is the shared source of
    // theme, play flag and start time.
    val themeDoc = FirebaseFirestore.getInstance()
        .collection("permanent_rooms").document(roomId)
        .collection("now_playing").document("theme")


    var selectedTheme by remember { mutableStateOf("morning") }
    var isPlaying by remember { mutableStateOf(false) }
    // Epoch milliseconds written by whichever device last pressed a theme button.
    var startTime by remember { mutableStateOf(System.currentTimeMillis()) }
    var isMuted by remember { mutableStateOf(false) }
    var mediaPlayer: MediaPlayer? by remember { mutableStateOf(null) }

    // Firestore listener, removed when this leaves the composition or the room changes
    DisposableEffect(roomId) {
        val registration = themeDoc.addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                // Missing fields fall back to morning, stopped and now, so a room with no theme
                // document yet stays silent.
                selectedTheme = snapshot.getString("theme") ?: "morning"
                isPlaying = snapshot.getBoolean("isPlaying") ?: false
                startTime = snapshot.getLong("startTime") ?: System.currentTimeMillis()
            }
        }
        onDispose { registration.remove() }
    }

    // Play ambient music
    LaunchedEffect(selectedTheme, isPlaying, isMuted) {
        // The old player is released before any new one is created, so two tracks never overlap;
        // even a mute toggle tears the player down.
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null

        if (isPlaying && !isMuted) {
            // Any theme string other than rain plays the morning track.
            val resId = when (selectedTheme) {
                "morning" -> R.raw.morning_birds
                "rain" -> R.raw.rain_ambience
                else -> R.raw.morning_birds
            }

            try {
                mediaPlayer = MediaPlayer.create(context, resId).apply {
                    isLooping = true
                    // For example, a start of 1,000,000 and a current time of 1,045,000 give
                    // seekTo(45000), which is 45 seconds into the track.
                    val offset = System.currentTimeMillis() - startTime
                    seekTo(offset.toInt())
                    start()
                }
            } catch (e: Exception) {
                Log.e("ThemeManager", "MediaPlayer error: ${e.message}")
            }
        }
    }

    // UI Controls
    if (showControls) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // set replaces the whole document with a fresh start time, so every listening device
            // restarts the track from this moment.
            Button(onClick = {
                themeDoc.set(
                    mapOf(
                        "theme" to "morning",
                        "isPlaying" to true,
                        "startTime" to System.currentTimeMillis()
                    )
                )
            }) { Text("🌞 Morning") }

            Button(onClick = {
                themeDoc.set(
                    mapOf(
                        "theme" to "rain",
                        "isPlaying" to true,
                        "startTime" to System.currentTimeMillis()
                    )
                )
            }) { Text("🌧️ Rain") }

            // update changes only the flag and keeps the stored theme and startTime.
            Button(onClick = {
                themeDoc.update("isPlaying", false)
            }) { Text("⏹️ Stop") }
        }
    }

    Row(
        modifier = Modifier
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Muting is local state only, but it is a key of the music effect, so toggling stops or
        // restarts playback here without writing to Firestore.
        TextButton(onClick = {
            isMuted = !isMuted
        }) {
            Text(if (isMuted) "\ud83d\udd07 Music Off" else "\ud83d\udd0a Music On")
        }
    }

    // Cleanup on exit
    DisposableEffect(Unit) {
        // Runs once when this leaves the composition and releases whichever player the music
        // effect created last.
        onDispose {
            mediaPlayer?.apply {
                stop()
                release()
            }
            mediaPlayer = null
        }
    }
}
