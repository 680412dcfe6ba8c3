/*
 * Draws the given vector in white under a fixed notifications label; the caller chooses the icon
 * and wraps it in any button.
 */
package com.evnobex.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// The notifications bell of the home header.
@Composable
fun HomeScreenIcon(imageVector: ImageVector) {
    Icon(imageVector, contentDescription = "Notifications", tint = Color.White)
}
