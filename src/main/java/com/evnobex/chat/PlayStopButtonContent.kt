/*
 * Renders the play/stop button's content: a Stop or Play icon with matching accessibility text, a
 * 4 dp gap, then either a small progress spinner while audio is loading or a Stop/Play label.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PlayStopButtonContent(
    private val isPlaying: Boolean,
    private val isAudioLoading: MutableState<Boolean>
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = if (isPlaying) Icons.Default.Stop
            else Icons.Default.PlayArrow,
            contentDescription = if (isPlaying) "Stop" else "Play"
        )
        Spacer(Modifier.width(4.dp))
        // Reading isAudioLoading.value here makes the composable recompose when the shared flag
        // changes, so the spinner replaces the label during preparation; isPlaying is a plain
        // value fixed by the caller.
        if (isAudioLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(if (isPlaying) "Stop" else "Play")
        }
    }
}
