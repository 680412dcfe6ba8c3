/*
 * Applies pinch and drag to shared state with no limits: zoom multiplies the scale, so 1.0 pinched
 * by 1.5 becomes 1.5, and pan adds to the offsets.
 */
package com.evnobex.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.permanentRoomTransformGestures(
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value *= zoom
        offsetX.value += pan.x
        offsetY.value += pan.y
    }
}
