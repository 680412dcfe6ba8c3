/*
 * Renders the tappable announcement card that sits inside an animated visibility block. The
 * constructor receives shared MutableState holders, so any write here is seen by the composable
 * that owns them. A tap by the admin opens the edit dialog with the current text preloaded.
 * Closing hides the dialog and the announcement together.
 */
package com.evnobex.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: every field is a state holder shared with the caller, so a new
 * instance each recomposition still reads and writes the same values.
 */
class AnnouncementVisibilityContent(
    private val loginId: String,
    private val isLoadingAnnouncement: MutableState<Boolean>,
    private val showAnnouncement: MutableState<Boolean>,
    val announcement: MutableState<String>,
    private val newAnnouncementText: MutableState<String>,
    private val showAnnouncementEditDialog: MutableState<Boolean>
) {
    /**
     * Declared as an AnimatedVisibilityScope extension, so it can only be called inside an
     * AnimatedVisibility content lambda or another scope receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        // Only the admin can tap, and only once loading has finished
                        .clickable(enabled = loginId == "ADMIN" && !isLoadingAnnouncement.value) {
                            showAnnouncementEditDialog.value = true
                            // Seeds the edit buffer with the live text so the dialog opens on the
                            // existing announcement rather than an empty or stale draft.
                            newAnnouncementText.value = announcement.value
                        },
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    tonalElevation = 4.dp
                ) {
                    // canEdit uses the same admin-and-not-loading test as the clickable modifier,
                    // so the card's editable look matches whether a tap does anything.
                    AnnouncementCard(
                        isLoading = isLoadingAnnouncement.value,
                        canEdit = loginId == "ADMIN" && !isLoadingAnnouncement.value,
                        onClose = {
                            showAnnouncementEditDialog.value = false
                            showAnnouncement.value = false
                        }
                    )
                }
    }
}
