/*
 * Draws the inside of the voice-message button from the shared playing flag and the permission
 * check, so the label follows playback without any state of its own.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.MessageBubblePlayButton(
    isPlaying: MutableState<Boolean>,
    isAllowedToPlay: Boolean,
) {
    Icon(
        imageVector = if (isPlaying.value) Icons.Default.Stop else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying.value) "Stop" else "Play"
    )
    Spacer(Modifier.width(8.dp))
    // The order of cases matters: a playing message always reads Stop, and Premium Only appears
    // only when it is idle and locked. For example, playing=false with allowed=false gives Premium
    // Only, while allowed=true gives Play Voice.
    Text(
        text = when {
            isPlaying.value -> "Stop"
            !isAllowedToPlay -> "Premium Only"
            else -> "Play Voice"
        },
        color = if (isAllowedToPlay) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            Color.LightGray
        }
    )
}
