/*
 * Waits 800 ms, then sets the shared clickLocked state to false.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Releases the click lock after 800 ms
class ClickLockRelease(
    private val clickLocked: MutableState<Boolean>
) {
    suspend fun CoroutineScope.release() {
        // If the coroutine is cancelled during this delay, the next line never runs and the lock
        // stays set.
        delay(800)
        clickLocked.value = false
    }
}
