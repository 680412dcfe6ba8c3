/*
 * Shows one emoji string at 20sp; the RowScope receiver means it can only be invoked inside a Row.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class PermanentRoomEmojiText(
    private val emoji: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(emoji, fontSize = 20.sp)
    }
}
