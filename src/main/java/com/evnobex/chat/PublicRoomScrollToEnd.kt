/*
 * Animates the public room list toward its end, targeting the index equal to the current message
 * count.
 */
package com.evnobex.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollPublicRoomToEnd(
    listState: LazyListState,
    messages: MutableState<List<ChatMessage>>,
) {
    listState.animateScrollToItem(messages.value.size)
}
