package com.evnobex.chat

/**
 * The three media fields default to null, so a plain text message leaves them out. Every field has
 * a default, so that Firestore's toObject finds the no-argument constructor it needs.
 */
data class ChatMessage(
    val text: String = "",
    val sender: String = "",
    val system: Boolean = false,
    val timestamp: Long = 0L,
    val loginId: String = "",
    val audioUrl: String? = null,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null
)
