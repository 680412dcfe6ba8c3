/*
 * Draws the play button's inner row: an icon and a text label that follow the shared playing flag,
 * with the label and text color also depending on whether playback is allowed. Reading
 * isPlaying.value inside the composable makes it recompose whenever the flag changes.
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

private class PlayButtonLabel(
    private val isPlaying: MutableState<Boolean>,
    private val isAllowedToPlay: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            if (isPlaying.value) Icons.Filled.Stop else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying.value) "Stop" else "Play"
        )
        Spacer(modifier = Modifier.width(8.dp))

        // Playing is checked first, so active playback always reads "Stop" and only a stopped,
        // locked button shows "Premium Only".
        val label = when {
            isPlaying.value -> "Stop"
            !isAllowedToPlay -> "Premium Only"
            else -> "Play Voice"
        }

        Text(
            label,
            color = if (isAllowedToPlay) MaterialTheme.colorScheme.onPrimary
            else Color.LightGray
        )
    }
}
