/*
 * Drives a MediaPlayer from the playing flag. When playing and allowed, it loads and starts the
 * message's audio URL. Otherwise it stops any current playback.
 */
package com.evnobex.chat

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun playVoiceMessage(
    isPlaying: MutableState<Boolean>,
    isAllowedToPlay: Boolean,
    mediaPlayer: MediaPlayer,
    msg: ChatMessage,
    context: Context
) {
    if (isPlaying.value && isAllowedToPlay) {
        try {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(msg.audioUrl)
            mediaPlayer.prepare()
            mediaPlayer.start()

            // Clearing the flag at completion returns the button to Play when the clip ends.
            mediaPlayer.setOnCompletionListener {
                isPlaying.value = false
            }
        } catch (e: Exception) {
            // Any load or start failure resets the flag so the button does not stay on Stop.
            isPlaying.value = false
            Toast.makeText(context, "Playback failed", Toast.LENGTH_SHORT).show()
        }
    } else {
        try {
            if (mediaPlayer.isPlaying) mediaPlayer.stop()
        } catch (_: Exception) {
        }
    }
}
