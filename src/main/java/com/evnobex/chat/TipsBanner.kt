/*
 * Animates the banner whenever tipIndex changes. AnimatedContent passes each slot the index it
 * should draw, so the outgoing tip keeps its old text during the transition, while RoomTipContent
 * draws the text from tips.
 */
package com.evnobex.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The current tip, animating to the next one as the index rotates.
@Composable
fun TipsBanner(tipIndex: MutableState<Int>, tips: List<String>) {
    AnimatedContent(
        targetState = tipIndex.value,
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center,
        label = "Tips"
    ) { index ->
        RoomTipContent(tips).apply { Content(index) }
    }
}
