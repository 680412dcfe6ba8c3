/*
 * Endlessly advances the shared banner index every five seconds until its coroutine is cancelled.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun rotateBanners(banners: MutableState<List<Map<String, String>>>, currentBannerIndex: MutableState<Int>) {
    delay(5000)
    while (true) {
        if (banners.value.isNotEmpty()) {
            // Wraps around: with three banners, index 2 becomes 0.
            currentBannerIndex.value = (currentBannerIndex.value + 1) % banners.value.size
        }
        delay(5000)
    }
}
