/*
 * Draws a round mic button that pulses red while recording and passes each press to
 * handleVoiceHold, along with the recording state it shares with its caller. One infinite
 * transition drives two floats, an alpha and a size, that rise and fall together over 600 ms each
 * way. They only change the look while isRecording is true. The press handler receives all the
 * shared MutableStates, so whatever it writes to isRecording feeds back into the size, background
 * and icon tint on the next recomposition.
 */
package com.evnobex.chat

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun AnimatedVisibilityScope.PublicRoomMicContent(
    loginId: String,
    context: Context,
    voiceRecorder: VoiceRecorder,
    isRecording: MutableState<Boolean>,
    holdStartTime: MutableState<Long>,
    premiumUsers: MutableState<Set<String>>,
    pendingVoiceFile: MutableState<File?>,
    showVoiceDialog: MutableState<Boolean>
) {
    // The transition keeps running when not recording; the flag only decides whether its values
    // are used.
    val infiniteTransition = rememberInfiniteTransition(label = "Mic Ripple")

    // Goes from 0.2 to 0.5 and back, so one full cycle lasts 1200 ms under RepeatMode.Reverse.
    val ripplingAlpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Alpha"
    )

    // Diameter in dp, from 56 to 70, so the pulse grows at most 14 dp beyond the idle 56 dp size.
    val ripplingSize by infiniteTransition.animateFloat(
        initialValue = 56f,
        targetValue = 70f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Size"
    )

    // RoundedCornerShape(50) means 50 percent corners, which makes the background a circle at any
    // size.
    val scaffoldModifier = Modifier
        .size(if (isRecording.value) ripplingSize.dp else 56.dp)
        .background(
            color = if (isRecording.value) Color.Red.copy(alpha = ripplingAlpha) else Color.Transparent,
            shape = RoundedCornerShape(50)
        )

    // Press-and-hold on the mic drives voice recording
    val finalModifier = scaffoldModifier.pointerInput(Unit) {
        // Keyed on Unit, the gesture block is not restarted on recomposition, so it keeps the
        // arguments it captured when it first started.
        detectTapGestures(onPress = { handleVoiceHold(it,
            loginId = loginId,
            context = context,
            voiceRecorder = voiceRecorder,
            isRecording = isRecording,
            holdStartTime = holdStartTime,
            premiumUsers = premiumUsers,
            pendingVoiceFile = pendingVoiceFile,
            showVoiceDialog = showVoiceDialog
        ) })
    }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = "Hold to Record",
            modifier = Modifier.size(28.dp),
            tint = if (isRecording.value) Color.Red else MaterialTheme.colorScheme.onBackground
        )
    }
}
