/*
 * Shows the tip at index i, centered, as content of an AnimatedContent transition; an index
 * outside permTips throws, so callers must keep i in range.
 */
package com.evnobex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal class PermanentRoomTipContent(
    private val permTips: List<String>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(i: Int) {
        Text(
            text = permTips[i],
            style = MaterialTheme.typography.labelMedium.copy(
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                textAlign = TextAlign.Center
            ),
            textAlign = TextAlign.Center
        )
    }
}
