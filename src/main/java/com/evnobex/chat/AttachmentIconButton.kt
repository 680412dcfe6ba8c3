/*
 * Shows an add-icon button whose click checks the shared premium set for this login id. A match
 * opens the image picker through the supplied launcher, and anything else shows a short toast.
 */
package com.evnobex.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Image attachment button, available to premium users only.
internal class AttachmentIconButton(
    private val loginId: String,
    private val attachmentLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val premiumUsers: MutableState<Set<String>>
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        IconButton(
            onClick = { onAttachmentClick() },
            content = { Icon(Icons.Default.Add, contentDescription = null) }
        )
    }

    private fun onAttachmentClick() {
        // Membership is read at click time, so a login id added to premiumUsers later takes effect
        // on the next tap without recomposition.
        if (premiumUsers.value.contains(loginId)) {
            // The MIME pattern limits the picker to images, and the chosen Uri, or null, arrives
            // in the callback the launcher was created with.
            attachmentLauncher.launch("image/*")
        } else {
            Toast.makeText(context, "Premium only!", Toast.LENGTH_SHORT).show()
        }
    }
}
