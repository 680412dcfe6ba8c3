/*
 * Resets the animation to 0, then repeatedly sweeps it to 1 over 1500 ms, holds five seconds and
 * snaps back. It stops only when its coroutine is cancelled.
 */
package com.evnobex.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Repeats the shine sweep, pausing five seconds between runs
class ShineLoop(
    private val shineAnim: Animatable<Float, AnimationVector1D>
)

{
    suspend fun CoroutineScope.start() {
        shineAnim.snapTo(0f)
        while (true) {
            shineAnim.animateTo(1f, tween(1500, easing = FastOutSlowInEasing))
            // During this pause the value stays at 1, the point where ShineDrawScope skips the
            // bar.
            delay(5000L)
            shineAnim.snapTo(0f)
        }
    }
}
