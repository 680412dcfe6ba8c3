/*
 * Advances the tip index every six seconds, wrapping modulo the list size, until cancelled.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun rotatePermanentRoomTips(
    permTips: List<String>,
    tipIndex: MutableState<Int>,
) {
    while (true) {
        delay(6_000)
        tipIndex.value = (tipIndex.value + 1) % permTips.size
    }
}
