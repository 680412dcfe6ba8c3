/*
 * Draws the content first, then an 80 px translucent white bar centred at the animation's fraction
 * of the width, so a running Animatable sweeps it across.
 */
package com.evnobex.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

class ShineDrawScope(
    private val shineAnim: Animatable<Float, AnimationVector1D>,
    private val shineAlpha: Float
) : (ContentDrawScope) -> Unit
{
    // ── Shine wipe ──────────────────────────────────────────────
    // One translucent white bar sweeps L→R over the full height
    // of the content. Hidden once anim reaches 1.
    override operator fun invoke(scope: ContentDrawScope) {
        scope.drawContent()
        if (shineAnim.value < 1f) {
            // For example, width 400 and value 0.5 centre the bar at 200, covering x 160 to 240.
            // At 0, half the bar lies off the left edge.
            val barX = scope.size.width * shineAnim.value
            // Alpha is clamped to 0–0.4, so any larger shineAlpha still draws at 0.4.
            scope.drawRect(
                color   = Color.White.copy(alpha = shineAlpha.coerceIn(0f, 0.4f)),
                topLeft = Offset(barX - 40f, 0f),
                size    = Size(80f, scope.size.height)
            )
        }
    }
}
