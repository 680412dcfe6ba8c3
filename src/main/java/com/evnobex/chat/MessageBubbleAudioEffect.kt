/*
 * Starts or stops one voice message's playback each time it runs, depending on the shared playing
 * flag. With the flag set and playback allowed, the player is reloaded with the message's audio
 * and starts once prepared. Otherwise any running playback is stopped.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun playMessageAudio(
    isPlaying: MutableState<Boolean>,
    isAllowedToPlay: Boolean,
    mediaPlayer: MediaPlayer,
    msg: ChatMessage,
    context: Context,
) {
    if (isPlaying.value && isAllowedToPlay) {
        try {
            // Reset first, since MediaPlayer only accepts a new data source from its idle state,
            // and this player may still hold an earlier source.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(msg.audioUrl)
            // Prepared in the background, so a slow download doesn't hold the UI thread; a Stop
            // tapped meanwhile keeps it silent.
            mediaPlayer.setOnPreparedListener { if (isPlaying.value) it.start() }
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnCompletionListener {
                isPlaying.value = false
            }
        } catch (ex: Exception) {
            // Clearing the flag turns the button back to Play, so a failed load does not leave it
            // stuck on Stop.
            isPlaying.value = false
            Toast.makeText(context, "Playback failed", Toast.LENGTH_SHORT).show()
        }
    } else {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
    }
}
