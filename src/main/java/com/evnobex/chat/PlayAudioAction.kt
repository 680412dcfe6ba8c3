package com.evnobex.chat

import android.media.MediaPlayer

internal class PlayAudioAction(
    private val msg: ChatMessage
): () -> Unit {
    // The last tap's player: the next tap releases it, so taps neither pile up nor overlap
    private var player: MediaPlayer? = null

    override fun invoke() {
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(msg.audioUrl)
            // Prepared in the background, so a slow source doesn't hold the UI thread; start()
            // waits for it, and the player is freed once the clip ends.
            setOnPreparedListener { start() }
            setOnCompletionListener { release() }
            prepareAsync()
        }
    }
}
