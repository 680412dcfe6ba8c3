package com.evnobex.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swipes left/right to advance banners
 */
class BannerSwipeHandler(
    private val currentBannerIndex: MutableState<Int>,
    private val banners: MutableState<List<Map<String, String>>>
) {
    /**
     * Adding size before the modulo keeps the index non-negative. For example, index 0 of 3
     * banners gives (0 - 1 + 3) % 3 = 2.
     */
    suspend fun PointerInputScope.detectSwipes() {
        // Each drag event's delta is checked on its own. Moves within 30 px either way leave the
        // index unchanged.
        detectHorizontalDragGestures { change, dragAmount ->
            if (dragAmount > 30) {
                // Swipe right → previous banner
                currentBannerIndex.value =
                    (currentBannerIndex.value - 1 + banners.value.size) % banners.value.size
            } else if (dragAmount < -30) {
                // Swipe left → next banner
                currentBannerIndex.value =
                    (currentBannerIndex.value + 1) % banners.value.size
            }
        }
    }
}
