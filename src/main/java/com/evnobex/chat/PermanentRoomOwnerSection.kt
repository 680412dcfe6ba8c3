/*
 * Renders a permanent room's tip banner and, for the owner only, an editor to change the room's
 * four-digit passcode. The banner animates between entries of permTips whenever tipIndex changes;
 * this composable only reads that index. The text field writes into newPasscode, which is cleared
 * again after a successful save. Saving runs two Firestore steps in order: update the room's
 * passcode field, then, only on success, delete in one batch every document in the room's users
 * subcollection except the one whose id is loginId.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside AnimatedVisibility
 * content; the body itself reads nothing from that scope.
 */
@Composable
internal fun AnimatedVisibilityScope.PermanentRoomOwnerSection(
    isOwner: Boolean,
    tipIndex: MutableState<Int>,
    permTips: List<String>,
    db: FirebaseFirestore,
    roomId: String,
    context: Context,
    loginId: String,
    newPasscode: MutableState<String>
) {
    Column {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.primaryContainer,
            tonalElevation = 2.dp
        ) {

            Row(
                modifier = Modifier
                    .padding(12.dp),
                verticalAlignment = Alignment.Top, // icon aligns with first line of text
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {

                Icon(
                    imageVector = Icons.Default.School,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp)
                )

                // Keyed on tipIndex.value: on each change the new tip fades in while sliding up
                // from half its height below, and the old one fades out moving up by half its
                // height. permTips[index] throws if the index is outside 0 until permTips.size, so
                // the caller must keep it in range.
                AnimatedContent(
                    targetState = tipIndex.value,
                    transitionSpec = {
                        (fadeIn() + slideInVertically { it / 2 }) togetherWith
                                (fadeOut() + slideOutVertically { -it / 2 })
                    },
                    label = "ownerTips",
                    modifier = Modifier.weight(1f)
                ) { index ->
                    Text(
                        text = permTips[index],
                        style = MaterialTheme.typography.bodySmall.copy(
                            lineHeight = 18.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Only the owner gets the passcode field and save button; everyone else sees just the tip
        // banner.
        if (isOwner) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Takes the width the Row has left after the fixed 56 dp button and matches that
                // button's height.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // The field shows newPasscode.value, so any input that onValueChange rejects
                    // never appears on screen.
                    BasicTextField(
                        value = newPasscode.value,
                        onValueChange = {
                            // Digits only, as the four-digit code asks
                            if (it.length <= 4 && it.all { c -> c.isDigit() }) {
                                // For example typing "12a" or "12345" is dropped and the field
                                // keeps its previous text, while pasting "0420" is accepted whole.
                                newPasscode.value = it
                            }
                        },
                        textStyle = TextStyle(
                            fontSize = 18.sp,
                            color = MaterialTheme.colorScheme.onSurface
                        ),
                        decorationBox = { inner ->

                            Box(
                                contentAlignment = Alignment.CenterStart
                            ) {

                                // The hint appears only while the field is empty and sits under
                                // the typed text, both start-aligned in the same Box.
                                if (newPasscode.value.isEmpty()) {
                                    Text(
                                        text = "New 4-digit code",
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                                    )
                                }

                                // inner() draws the editable text and cursor; without it the field
                                // would show only the hint.
                                inner()
                            }
                        }
                    )
                }
                // Saving needs exactly four digits; with fewer, a tap does nothing and shows no
                // message.
                IconButton(
                    onClick = {
                        if (newPasscode.value.length == 4) {
                            // First step: overwrite only the passcode field of this room's
                            // document; a Firestore update fails if that document does not exist.
                            db.collection("permanent_rooms")
                                .document(roomId)
                                .update("passcode", newPasscode.value)
                                .addOnSuccessListener {
                                    // Shown as soon as the passcode write succeeds, before the
                                    // user removal below has started.
                                    Toast.makeText(
                                        context,
                                        "Passcode updated. Users will be logged out.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Clearing here rather than on tap keeps the typed code in the
                                    // field when the update fails, so the owner can tap again.
                                    newPasscode.value = ""
                                    // Second step, reached only after the new passcode is stored:
                                    // read all user documents of this room once.
                                    db.collection("permanent_rooms")
                                        .document(roomId)
                                        .collection("users")
                                        .get()
                                        .addOnSuccessListener { users ->
                                            val batch = db.batch()
                                            // Every user except the entry whose id equals loginId
                                            // is queued for deletion, so the current login stays;
                                            // for users A, B and X with loginId X, only A and B
                                            // are removed.
                                            users.documents.forEach { doc ->
                                                if (doc.id != loginId) {
                                                    batch.delete(doc.reference)
                                                }
                                            }
                                            // Sent as one batch, so the queued deletions are
                                            // applied together or not at all.
                                            batch.commit()
                                                .addOnFailureListener {
                                                    // Same message as for a failed read below, so the
                                                    // toast does not tell which of the two went wrong.
                                                    Toast.makeText(context, "Failed to log out the users", Toast.LENGTH_SHORT).show()
                                                }
                                        }
                                        .addOnFailureListener {
                                            // Reaching here means nothing was deleted, though the
                                            // new passcode is already saved.
                                            Toast.makeText(context, "Failed to log out the users", Toast.LENGTH_SHORT).show()
                                        }
                                }
                        }
                    },
                    modifier = Modifier
                        .size(56.dp)
                        .background(
                            MaterialTheme.colorScheme.primary,
                            RoundedCornerShape(12.dp)
                        )
                ) {
                    // White tint so the check mark stands out on the primary-colored background
                    // set on the button.
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Update",
                        tint = Color.White
                    )
                }
            }
        }

    }
}
