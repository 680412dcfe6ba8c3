/*
 * Once a MediaPlayer finishes preparing, starts it, records this message's audio URL as the one
 * playing, and turns the loading flag off.
 */
package com.evnobex.chat

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class AudioPreparedListener(
    private val msg: ChatMessage,
    private val isAudioLoading: MutableState<Boolean>,
    private val currentlyPlayingUrl: MutableState<String?>
): MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        player.start()
        currentlyPlayingUrl.value = msg.audioUrl
        isAudioLoading.value = false
    }
}
