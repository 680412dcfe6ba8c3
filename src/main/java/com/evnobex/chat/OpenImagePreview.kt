/*
 * Click callback that shows a message's attachment by writing its URL into shared preview state.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState

private class OpenImagePreview(
    private val msg: ChatMessage,
    private val previewImageUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        previewImageUrl.value = msg.attachmentUrl
    }
}
