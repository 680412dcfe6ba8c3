/*
 * Toggles voice playback for one message using shared Compose state. If this message is playing,
 * it stops and releases the active player and clears the shared state. Otherwise, unless a load is
 * already pending, it releases any previous player and starts an asynchronous prepare of the
 * message's audio URL, then publishes the new player through activePlayer. The loading flag stays
 * set here; the prepared and completion listeners are handed the same state holders.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

class AudioPlaybackToggleAction(
    private val isPlaying: Boolean,
    private val isAudioLoading: MutableState<Boolean>,
    private val context: Context,
    private val activePlayer: MutableState<MediaPlayer?>,
    private val currentlyPlayingUrl: MutableState<String?>,
    private val msg: ChatMessage
) : () -> Unit {
    override fun invoke() {

        /* ----------  TOGGLE LOGIC  ---------- */
        if (isPlaying) {
            try {
                activePlayer.value?.stop()
                activePlayer.value?.release()
            } catch (e: Exception) {
                Log.e("VoicePlay", "Stop failed: ${e.message}")
            } finally {
                activePlayer.value = null
                currentlyPlayingUrl.value = null
                isAudioLoading.value = false
            }
        } else if (!isAudioLoading.value) {
            isAudioLoading.value = true
            try {
                activePlayer.value?.stop()
                activePlayer.value?.release()
            } catch (e: Exception) {
                Log.e("VoicePlay", "Release before new play failed: ${e.message}")
            }
            // Created outside the try, so a failing setup below can release it.
            val player = MediaPlayer()
            try {
                player.apply {
                    setDataSource(msg.audioUrl)
                    prepareAsync()
                    setOnPreparedListener(
                        AudioPreparedListener(
                            msg,
                            isAudioLoading, currentlyPlayingUrl
                        )
                    )
                    setOnCompletionListener(
                        AudioCompletionListener(
                            isAudioLoading, activePlayer,
                            currentlyPlayingUrl
                        )
                    )
                }
                // The player is published only after setup succeeds; on failure the catch below
                // sets activePlayer to null instead.
                activePlayer.value = player
            } catch (e: Exception) {
                Log.e("VoicePlay", "Playback error: ${e.message}")
                Toast.makeText(context, "Couldn't play audio", Toast.LENGTH_SHORT).show()
                // Clears the flag so the user can tap Play again after a failed setup; the old
                // player was released above, so it is no longer the active one.
                player.release()
                activePlayer.value = null
                isAudioLoading.value = false
            }
        }
    }
}
