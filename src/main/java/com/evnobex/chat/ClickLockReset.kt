/*
 * Suspends for one second, then clears the boolean click lock.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun MutableState<Boolean>.resetClickLockAfterDelay() {
    delay(1000)
    value = false
}
