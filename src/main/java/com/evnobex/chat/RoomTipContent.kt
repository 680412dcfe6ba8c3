/*
 * Renders one tip from a fixed list as centered text, for use as AnimatedContent content keyed by
 * tip index.
 */
package com.evnobex.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

internal class RoomTipContent(
    private val tips: List<String>,
) {
    @Composable
    fun AnimatedContentScope.Content(index: Int) {
        // The index must lie in 0 until tips.size, so an empty list or an out-of-range index
        // throws.
        Text(
            text = tips[index],
            style = MaterialTheme.typography.labelMedium.copy(
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                textAlign = TextAlign.Center
            ),
            textAlign = TextAlign.Center
        )
    }
}
