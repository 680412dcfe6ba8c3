/*
 * Lays out a public room's header column: a tips banner, then a stats row, then an announcement
 * card that slides in and out. The class only forwards the slide transitions and the state holders
 * it was built with to child composables. The announcement block is shown only while
 * showAnnouncement is true, and its close action sets that flag to false. The AnimatedVisibility
 * below then plays the exit transition. Because the same MutableState objects are passed down,
 * edits made in the announcement card reach the owner of this column without callbacks.
 */
package com.evnobex.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * All counters, flags and texts arrive as MutableState so reads inside Content trigger
 * recomposition when the owner changes them; tips is a plain list whose position comes from
 * tipIndex.
 */
class PublicRoomColumnContent(
    private val slideIn: EnterTransition,
    private val slideOut: ExitTransition,
    private val tipIndex: MutableState<Int>,
    private val tips: List<String>,
    private val totalVisitors: MutableState<Int>,
    private val todayMessages: MutableState<Int>,
    private val premiumCount: MutableState<Int>,
    private val showAnnouncement: MutableState<Boolean>,
    private val loginId: String,
    private val isLoadingAnnouncement: MutableState<Boolean>,
    private val announcement: MutableState<String>,
    private val newAnnouncementText: MutableState<String>,
    private val showAnnouncementEditDialog: MutableState<Boolean>
) {
    /**
     * The AnimatedVisibilityScope receiver is not used directly here; it only restricts where this
     * can be called. The announcement child gets its own scope from the nested AnimatedVisibility.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
                /* ---------- Whole column ---------- */
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    /* ---------- Tips ---------- */
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        tonalElevation = 2.dp
                    ) { TipsBanner(tipIndex, tips) }

                    /* ---------- Stats Row ---------- */
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) { StatsRow(totalVisitors, todayMessages, premiumCount) }

                    /* ---------- Announcement (optional) ---------- */
                    AnimatedVisibility(
                        visible = showAnnouncement.value,
                        enter = slideIn,
                        exit = slideOut
                    ) {
                        // The lambda's AnimatedVisibilityScope supplies the extension receiver,
                        // and apply supplies the instance, which is what lets Content() be called
                        // from here.
                        AnnouncementVisibilityContent(
                            loginId = loginId,
                            isLoadingAnnouncement = isLoadingAnnouncement,
                            showAnnouncement = showAnnouncement,
                            announcement = announcement,
                            newAnnouncementText = newAnnouncementText,
                            showAnnouncementEditDialog = showAnnouncementEditDialog
                        ).apply { Content() }
                    }

                }
    }
}
