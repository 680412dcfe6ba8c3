/*
 * Lays out an attachment label in a row: a paperclip icon, a 6 dp gap, and the attachment name, or
 * "Open File" when the message has none.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AttachmentLabelContent(
    private val msg: ChatMessage
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // A null description marks the icon as decorative, so the text beside it does the
        // labelling.
        Icon(Icons.Default.AttachFile, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(msg.attachmentName ?: "Open File")
    }
}
