/*
 * Publishes whether the user is typing to a Firestore document and shows the icons only while the
 * message text is blank.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.delay

class TypingIndicatorUpdate(
    private val typingRef: DocumentReference,
    private val userName: String,
    private val messageState: MutableState<String>,
    private val showIconsState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        showIconsState.value = (messageState.value.isBlank())
        if (messageState.value.isBlank()) {
            typingRef.update("isTyping", false)
        } else {
            // set replaces the document with the name and isTyping set to true. The flag is
            // cleared three seconds later unless the coroutine is cancelled during the delay.
            typingRef.set(mapOf("name" to userName, "isTyping" to true))
            delay(3000)
            typingRef.update("isTyping", false)
        }
    }
}
