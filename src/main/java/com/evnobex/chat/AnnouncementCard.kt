/*
 * Draws one row of an announcement card as an extension on AnnouncementVisibilityContent, whose
 * announcement state supplies the text. The caller decides every case: isLoading swaps the text
 * for a small spinner, canEdit adds a pencil marker, and onClose is the only action the row
 * handles itself.
 */
package com.evnobex.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The announcement card's content; the text comes from the holder the visibility content shares.
@Composable
fun AnnouncementVisibilityContent.AnnouncementCard(
    isLoading: Boolean,
    canEdit: Boolean,
    onClose: () -> Unit
) {
    // Only the start gets horizontal padding, so the close button's own touch area reaches the
    // right edge of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            // weight(1f) gives the text all the width the icons leave free, so a long announcement
            // wraps instead of pushing the close button off the row. The spinner has no weight, so
            // while loading the icons sit right after it.
            Text(
                text = "\uD83D\uDCE2 ${announcement.value}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
        // Not clickable itself: a tap falls through to the card, which opens the editor.
        if (canEdit) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Edit announcement",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
        // Close only calls onClose; whether the card hides or the text is cleared is the caller's
        // choice.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = "Close announcement")
        }
    }
}
