package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.delay

// Helper to show/hide extra actions and update typing status
suspend fun typingIndicatorEffect(
    typingRef: DocumentReference,
    userName: String,
    message: MutableState<String>,
    showExtraActions: MutableState<Boolean>
) {
    // Whitespace-only text counts as not typing.
    if (message.value.isBlank()) {
        // User stopped typing
        typingRef.update("isTyping", false)
        showExtraActions.value = true
    } else {
        // User is typing
        typingRef.set(
            mapOf(
                "name" to userName,
                "isTyping" to true,
                "timestamp" to System.currentTimeMillis()
            )
        )
        showExtraActions.value = false

        // Reset the typing flag after a delay
        delay(3000)
        // Runs only if the coroutine survives the full 3 seconds.
        typingRef.update("isTyping", false)
    }
}
