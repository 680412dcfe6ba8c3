/*
 * Animates the chat list to the item whose index equals the current message count.
 */
package com.evnobex.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollPermanentRoomToLatest(
    listState: LazyListState,
    messages: MutableState<List<ChatMessage>>,
) {
    listState.animateScrollToItem(messages.value.size)
}
