/*
 * Requests an image preview of the message's attachment by storing its URL in shared state.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState

class PreviewImageAction(
    private val msg: ChatMessage,
    private val previewImageUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        previewImageUrl.value = msg.attachmentUrl
    }
}
