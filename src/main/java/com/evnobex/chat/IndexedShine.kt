package com.evnobex.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Runs a single shine sweep, staggered by 300 ms per index,
// so index=0 fires immediately.
class IndexedShine(
    private val index: Int,
    private val shineAnim: Animatable<Float, AnimationVector1D>
)
{

    suspend fun CoroutineScope.start() {
        // Index 3 waits 900 ms. The sweep starts from the current value, and nothing here resets
        // it to 0.
        delay(index * 300L)
        shineAnim.animateTo(1f, tween(1200, easing = FastOutSlowInEasing))
    }
}
