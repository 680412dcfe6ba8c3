/*
 * Advances the shown tip every six seconds, wrapping back after the last one, until the calling
 * coroutine is cancelled.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun rotatePublicRoomTips(
    tips: List<String>,
    tipIndex: MutableState<Int>,
) {
    delay(6000)
    while (true) {
        tipIndex.value = (tipIndex.value + 1) % tips.size
        delay(6000)
    }
}
