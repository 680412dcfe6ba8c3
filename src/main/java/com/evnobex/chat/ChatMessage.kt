package com.evnobex.chat

/**
 * The three media fields default to null, so a plain text message leaves them out.
 */
data class ChatMessage(
    val text: String,
    val sender: String,
    val system: Boolean,
    val timestamp: Long,
    val loginId: String,
    val audioUrl: String? = null,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null
)
