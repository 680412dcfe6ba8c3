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
        // The whole swipe's travel counts, so a slow swipe moves too, and one swipe moves one
        // banner at most. Travel within 30 px either way leaves the index unchanged.
        var drag = 0f
        var moved = false
        detectHorizontalDragGestures(onDragStart = { drag = 0f; moved = false }) { change, dragAmount ->
            drag += dragAmount
            if (!moved && drag > 30) {
                moved = true
                // Swipe right → previous banner
                currentBannerIndex.value =
                    (currentBannerIndex.value - 1 + banners.value.size) % banners.value.size
            } else if (!moved && drag < -30) {
                moved = true
                // Swipe left → next banner
                currentBannerIndex.value =
                    (currentBannerIndex.value + 1) % banners.value.size
            }
        }
    }
}
