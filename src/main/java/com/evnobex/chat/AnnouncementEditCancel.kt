/*
 * Renders a Cancel text button that closes the announcement edit dialog by setting the shared
 * dialog-visibility state to false, and writes nothing else.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AnnouncementEditCancel(
    private val showAnnouncementEditDialogState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showAnnouncementEditDialogState.value = false }
        ) {
            Text("Cancel")
        }
    }
}
