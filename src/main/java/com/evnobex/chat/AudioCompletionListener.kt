/*
 * When playback ends, releases the player and resets the shared Compose state: no active player,
 * no playing URL, loading off.
 */
package com.evnobex.chat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class AudioCompletionListener(
    private val isAudioLoading: MutableState<Boolean>,
    private val activePlayer: MutableState<MediaPlayer?>,
    private val currentlyPlayingUrl: MutableState<String?>
): MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // Release errors are swallowed so the three resets below still run.
        try { player.release() } catch (_: Exception) {}
        activePlayer.value = null
        currentlyPlayingUrl.value = null
        isAudioLoading.value = false
    }
}
