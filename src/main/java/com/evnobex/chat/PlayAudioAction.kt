package com.evnobex.chat

import android.media.MediaPlayer
import kotlin.jvm.functions.Function0

internal class PlayAudioAction(
    private val msg: com.evnobex.chat.ChatMessage
): Function0<Unit> {
    override fun invoke() {
        val player = MediaPlayer().apply {
            setDataSource(msg.audioUrl)
            // prepare() is synchronous, so start() runs only once the source is loaded.
            prepare()
            start()
        }
    }
}
