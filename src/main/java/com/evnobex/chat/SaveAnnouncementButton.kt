/*
 * Renders a Save button that merges the edited announcement text into the room's Firestore
 * document and then closes the edit dialog.
 */
package com.evnobex.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

@Composable
fun SaveAnnouncementButton(
    db: FirebaseFirestore,
    context: Context,
    roomId: String,
    newAnnouncementText: MutableState<String>,
    showAnnouncementEditDialog: MutableState<Boolean>
) {
    // Keyed on db, context and roomId; the text is read from the state at click time, so later
    // edits are still saved.
    val saveAnnouncement = remember(db, context, roomId) {
        {
            // SetOptions.merge writes only the announcement field and keeps the document's other
            // fields, and it creates the document if it is absent.
            db.collection("rooms").document(roomId)
                .set(
                    mapOf("announcement" to newAnnouncementText.value),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    Toast.makeText(context, "✅ Announcement updated!", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener {
                    Toast.makeText(context, "❌ Failed to update announcement", Toast.LENGTH_SHORT).show()
                }

            // Runs as soon as the write starts, so the dialog closes before either toast appears.
            showAnnouncementEditDialog.value = false
        }
    }

    TextButton(
        onClick = saveAnnouncement
    ) {
        Text("Save")
    }
}
