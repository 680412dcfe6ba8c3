/*
 * Click callback for the play button that flips the shared playing flag when playback is allowed,
 * and otherwise only shows a premium toast, leaving the flag unchanged.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class PlayToggleAction(
    private val isAllowedToPlay: Boolean,
    private val isPlaying: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        if (isAllowedToPlay) {
            isPlaying.value = !isPlaying.value
        } else {
            Toast.makeText(context, "🔒 Premium only!", Toast.LENGTH_SHORT).show()
        }
    }
}
